/*
 * JAXB root for a configDetails document, holding its single config4Insert element.
 */
package kd.bos.mc.xml.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A configuration update file.
 */
@XmlRootElement(name = "configDetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigDetails {

    @XmlElement
    private Config4Insert config4Insert;

    /**
     * Null when the document has no config4Insert element.
     */
    public Config4Insert getConfig4Insert() {
        return config4Insert;
    }
}
