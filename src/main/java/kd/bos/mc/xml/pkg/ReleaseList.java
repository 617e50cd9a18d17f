/*
 * Unmarshals the releaseList root into a TreeSet of RFile, which keeps entries sorted and unique
 * by path. SepReleaseList uses the same root name, so the target class picks the mapping.
 */
package kd.bos.mc.xml.pkg;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * releaselist.xml of the warehouse: one entry per classic patch folder.
 */
@XmlRootElement(name = "releaseList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseList {

    @XmlElement(name = "file")
    private TreeSet<RFile> files = new TreeSet<>();

    public TreeSet<RFile> getFiles() {
        return files;
    }

    public void setFiles(TreeSet<RFile> files) {
        this.files = files;
    }
}
