package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A resource profile: type ("datamodel") and the JSON file relative to the patch folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceProfile {

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String path;

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
