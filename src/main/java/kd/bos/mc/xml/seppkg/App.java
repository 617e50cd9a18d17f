package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An app of a SEP field; resource lists the ids of its packages (kdpkg), comma separated.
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
    private String force;

    @XmlAttribute
    private String resource;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getForce() {
        return force;
    }

    public String getResource() {
        return resource;
    }
}
