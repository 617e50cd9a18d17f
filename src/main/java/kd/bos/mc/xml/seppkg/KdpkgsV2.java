/*
 * Binds the SEP kdpkgs.xml root: descriptor attributes, then format, region, description, a single
 * product that leads to its field, apps and dependencies, the kdpkg list, static resource,
 * removals, resource profiles and certification. It maps the same root element name as the classic
 * Kdpkgs, so the class given to the unmarshaller decides which of the two a document becomes. Only
 * getters exist, because field access lets JAXB fill the fields directly.
 */
package kd.bos.mc.xml.seppkg;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import kd.bos.mc.xml.remove.Remove;

/**
 * Patch descriptor kdpkgs.xml of a SEP patch (format 2.0 and later): one product with one field.
 */
@XmlRootElement(name = "kdpkgs")
@XmlAccessorType(XmlAccessType.FIELD)
public class KdpkgsV2 {

    @XmlAttribute
    private String isv;

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String increment;

    @XmlAttribute
    private String releaseTime;

    @XmlElement
    private Format format;

    @XmlElement
    private Region region;

    @XmlElement
    private Description description;

    /**
     * A single element, so this is null when the document has no product element.
     */
    @XmlElement
    private Product product;

    /**
     * Empty rather than null when no kdpkg element appears; apps and the static resource name
     * entries here by id.
     */
    @XmlElement(name = "kdpkg")
    private Set<Kdpkg> kdpkg = new LinkedHashSet<>();

    @XmlElement
    private StaticResource staticResource;

    @XmlElement(name = "remove")
    private Set<Remove> removes = new LinkedHashSet<>();

    @XmlElement
    private ResourceProfiles resourceProfiles;

    @XmlElement
    private Certification certification;

    public String getIsv() {
        return isv;
    }

    public String getVer() {
        return ver;
    }

    public String getIncrement() {
        return increment;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public Format getFormat() {
        return format;
    }

    public Region getRegion() {
        return region;
    }

    public Description getDescription() {
        return description;
    }

    public Product getProduct() {
        return product;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    public Set<Remove> getRemoves() {
        return removes;
    }

    public ResourceProfiles getResourceProfiles() {
        return resourceProfiles;
    }

    public Certification getCertification() {
        return certification;
    }
}
