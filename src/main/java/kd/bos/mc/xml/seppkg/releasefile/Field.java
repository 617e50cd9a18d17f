/*
 * Maps the field of a release list product, with name, nameCN and its patch elements. Unlike the
 * descriptor Field, it has setters, so the list can be built and written back.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The field of a SEP release list product with its patch versions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    /**
     * Ordered by Patch.compareTo, so patches sort by version text, and a second patch with the
     * same ver is dropped along with its modify time.
     */
    @XmlElement(name = "patch")
    private TreeSet<Patch> patches = new TreeSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public TreeSet<Patch> getPatches() {
        return patches;
    }

    public void setPatches(TreeSet<Patch> patches) {
        this.patches = patches;
    }
}
