package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Static resources of a SEP patch: the ids of their packages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StaticResource {

    @XmlAttribute
    private String resource;

    public String getResource() {
        return resource;
    }
}
