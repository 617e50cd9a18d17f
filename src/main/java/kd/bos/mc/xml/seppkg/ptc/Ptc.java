/*
 * Binds one ptc element of a ptc list and orders products first by name, then by version text.
 */
package kd.bos.mc.xml.seppkg.ptc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A PTC product of a ptcm patch. Ordered by name, then version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Ptc implements Comparable<Ptc> {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String displayName;

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int compareTo(Ptc o) {
        // Both keys are compared as text, with null becoming "null": version "1.10" sorts before
        // "1.9" under the same name. An equal name and version returns 0, so PtcList's TreeSet
        // keeps only the first such entry.
        int c = String.valueOf(name).compareTo(String.valueOf(o.name));
        return c != 0 ? c : String.valueOf(version).compareTo(String.valueOf(o.version));
    }
}
