package kd.bos.mc.xml.remove;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A class removed from a jar; no class name and path removes the whole jar.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Class {

    @XmlAttribute
    private String jarName;

    @XmlAttribute
    private String className;

    @XmlAttribute
    private String classPath;

    public String getJarName() {
        return jarName;
    }

    public String getClassName() {
        return className;
    }

    public String getClassPath() {
        return classPath;
    }
}
