package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Region of a SEP patch ("oem" or standard).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Region {

    @XmlAttribute
    private String type;

    public String getType() {
        return type;
    }
}
