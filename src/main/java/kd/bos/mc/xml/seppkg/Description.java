package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Release note of a SEP patch: text and a link to the full note.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Description {

    @XmlAttribute
    private String url;

    @XmlValue
    private String content;

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
