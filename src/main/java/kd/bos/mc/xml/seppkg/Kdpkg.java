/*
 * Maps one kdpkg element; every attribute stays an unparsed string, so callers resolve ids,
 * versions and paths themselves.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A package file of a SEP patch: type dm, jar, config or staticResource, found at sourcePath/name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkg {

    /**
     * Other elements select packages by this id: an app whose resource is "1,3" points at the
     * kdpkg entries with id 1 and 3.
     */
    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String sourcePath;

    @XmlAttribute
    private String outputPath;

    @XmlAttribute
    private String md5;

    @XmlAttribute
    private String secret;

    @XmlAttribute
    private String version;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getMd5() {
        return md5;
    }

    public String getSecret() {
        return secret;
    }

    public String getVersion() {
        return version;
    }
}
