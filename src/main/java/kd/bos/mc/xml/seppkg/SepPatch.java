package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A SEP patch zip inside a whole SEP patch: file name and folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SepPatch {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
