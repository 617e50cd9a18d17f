/*
 * Binds the classic kdpkgs.xml through JAXB field access: the root carries the isv, version,
 * increment and app group attributes, then a format, a description, product, kdpkg and remove
 * lists, and an optional static resource. Products reach their apps through Product. With field
 * access the unmarshaller writes the fields directly, so the setters only serve code that builds
 * or edits a descriptor. The root element name is shared with KdpkgsV2, so the class handed to the
 * unmarshaller, not the XML, decides which mapping a document gets.
 */
package kd.bos.mc.xml.pkg;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import kd.bos.mc.xml.remove.Remove;

/**
 * Patch descriptor kdpkgs.xml of a classic patch (format 0.5 to 1.4): products with their apps,
 * the packages (kdpkg) they point at, static resources and removals.
 */
@XmlRootElement(name = "kdpkgs")
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkgs {

    @XmlAttribute
    private String isv;

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String increment;

    @XmlAttribute
    private String appGroup;

    @XmlElement
    private Format format;

    @XmlElement
    private Description description;

    /**
     * Starts empty, so a descriptor without product elements gives an empty set rather than null.
     * Insertion order keeps document order, and Product defines no equals, so every product
     * element is kept.
     */
    @XmlElement(name = "product")
    private Set<Product> products = new LinkedHashSet<>();

    @XmlElement(name = "kdpkg")
    private Set<Kdpkg> kdpkg = new LinkedHashSet<>();

    @XmlElement
    private StaticResource staticResource;

    @XmlElement(name = "remove")
    private Set<Remove> removes = new LinkedHashSet<>();

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getIncrement() {
        return increment;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public Format getFormat() {
        return format;
    }

    public Description getDescription() {
        return description;
    }

    public Set<Product> getProducts() {
        return products;
    }

    public void setProducts(Set<Product> products) {
        this.products = products;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    public void setKdpkg(Set<Kdpkg> kdpkg) {
        this.kdpkg = kdpkg;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    public Set<Remove> getRemoves() {
        return removes;
    }
}
