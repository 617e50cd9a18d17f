/*
 * JAXB binding of one package entry; each field maps to the attribute of the same name, kept as a
 * string. id, name, type, sourcePath and md5 have setters. outputPath, secret and sourcepath have
 * none.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A package file of the patch: type dm, jar or staticResource, found at sourcePath/name.
 * Older descriptors spell the source path attribute "sourcepath".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkg {

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String sourcePath;

    /**
     * XML attribute names are case-sensitive, so sourcePath and sourcepath bind separately. A
     * descriptor using the lowercase spelling leaves getSourcePath null and fills getSourcepath
     * instead.
     */
    @XmlAttribute
    private String sourcepath;

    @XmlAttribute
    private String outputPath;

    /**
     * Kept as the attribute text; nothing here computes or compares it.
     */
    @XmlAttribute
    private String md5;

    @XmlAttribute
    private String secret;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSourcepath() {
        return sourcepath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSecret() {
        return secret;
    }
}
