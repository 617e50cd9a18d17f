package kd.bos.mc.xml.remove;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An item the patch removes from the app store; type "class" lists classes per jar.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Remove {

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String outputPath;

    @XmlElement
    private Jar jar;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public Jar getJar() {
        return jar;
    }
}
