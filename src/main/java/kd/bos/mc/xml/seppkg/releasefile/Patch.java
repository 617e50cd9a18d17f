/*
 * Binds one patch element of a release list field: a version and its modify time string.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A patch version of a SEP release list with its modify time (yyyy-MM-ddHHmmss). Ordered by version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Patch implements Comparable<Patch> {

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String modifyTime;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(Patch o) {
        // Plain text order, not numeric: "2.0.10" sorts before "2.0.9" because '1' precedes '9'. A
        // null ver compares as "null".
        return String.valueOf(ver).compareTo(String.valueOf(o.ver));
    }
}
