/*
 * JAXB binding of one item element; every field comes from the attribute of the same name.
 */
package kd.bos.mc.xml.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A configuration item to insert; sensitive values are stored encrypted unless already cipher.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigItem {

    @XmlAttribute
    private String key;

    @XmlAttribute
    private String path;

    @XmlAttribute
    private String value;

    /**
     * An absent sensitive or cipher attribute leaves the field false.
     */
    @XmlAttribute
    private boolean sensitive;

    @XmlAttribute
    private boolean cipher;

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    /**
     * path is the only field with a setter, so it can be filled in after unmarshalling.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getValue() {
        return value;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isCipher() {
        return cipher;
    }
}
