/*
 * JAXB binding of a description element: the time attribute and the element's text, both kept as
 * unparsed strings.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Release note of a classic patch: release time and text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Description {

    @XmlAttribute
    private String time;

    @XmlValue
    private String content;

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
