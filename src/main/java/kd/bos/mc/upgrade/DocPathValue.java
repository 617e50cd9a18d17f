package kd.bos.mc.upgrade;

import java.util.Date;

import org.dom4j.Document;

/**
 * A patch's kdpkgs document with the warehouse-relative path it was loaded from and the release
 * list's modify time.
 */
public class DocPathValue {

    private final Document doc;
    private final String path;
    private Date modifyTime;

    public DocPathValue(Document doc, String path) {
        this.doc = doc;
        this.path = path;
    }

    public Document getDoc() {
        return doc;
    }

    public String getPath() {
        return path;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
