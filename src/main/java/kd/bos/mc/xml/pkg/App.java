/*
 * JAXB binding of an app element. All five attributes are kept as raw strings, so force and
 * version are not parsed here and resource is left for the reader to split on commas.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An app of a product; resource lists the ids of its packages (kdpkg), comma separated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class App {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String appIds;

    @XmlAttribute
    private String resource;

    @XmlAttribute
    private String force;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * appIds has no setter, so only unmarshalling fills it.
     */
    public String getAppIds() {
        return appIds;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * The raw attribute text; an absent attribute gives null.
     */
    public String getForce() {
        return force;
    }

    public void setForce(String force) {
        this.force = force;
    }
}
