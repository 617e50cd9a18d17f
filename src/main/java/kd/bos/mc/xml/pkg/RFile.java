/*
 * Maps one file element of the release list and orders entries by their path text, so the TreeSet
 * in ReleaseList keeps them sorted.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An entry of releaselist.xml: descriptor name, patch folder and modify time (yyyy-MM-ddHHmmss).
 * Entries are ordered by path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RFile implements Comparable<RFile> {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    @XmlAttribute
    private String modifyTime;

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(RFile o) {
        // String.valueOf turns a null path into "null", which then sorts as that text. Equal paths
        // compare as 0, so the TreeSet keeps only the first: paths "b", "a", "a" iterate as just
        // "a", "b".
        return String.valueOf(path).compareTo(String.valueOf(o.path));
    }
}
