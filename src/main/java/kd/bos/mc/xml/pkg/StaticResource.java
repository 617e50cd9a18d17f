package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Static resources of the patch: version and the ids of their packages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StaticResource {

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String resource;

    public String getVersion() {
        return version;
    }

    public String getResource() {
        return resource;
    }
}
