package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A required product version; type is the patch type of the requirement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependency {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String type;

    public String getName() {
        return name;
    }

    public String getVer() {
        return ver;
    }

    public String getType() {
        return type;
    }
}
