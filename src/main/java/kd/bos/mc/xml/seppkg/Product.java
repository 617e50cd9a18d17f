/*
 * Binds the product element of a SEP descriptor, with its display names, one field element and an
 * optional dependencies element; only getters exist, so the object is read-only once unmarshalled.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The product of a SEP patch, its field and the product versions it depends on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlAttribute
    private String version;

    /**
     * A primitive boolean, so an absent force attribute reads as false, unlike the app-level
     * force, which App keeps as an unparsed string.
     */
    @XmlAttribute
    private boolean force;

    @XmlAttribute
    private String language;

    @XmlAttribute
    private String releaseTime;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private String stdDisplayName;

    @XmlAttribute
    private String starryDisplayName;

    /**
     * field and dependencies are single elements, so either one is null when its element is
     * missing, rather than an empty wrapper.
     */
    @XmlElement
    private Field field;

    @XmlElement
    private Dependencies dependencies;

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForce() {
        return force;
    }

    public String getLanguage() {
        return language;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public Field getField() {
        return field;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }
}
