/*
 * JAXB binding of a format element with read-only ver and type attributes, kept as strings; absent
 * attributes read as null.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Descriptor format: version and patch type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Format {

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String type;

    public String getVer() {
        return ver;
    }

    public String getType() {
        return type;
    }
}
