/*
 * Serializable bean describing one app store file by name, last-modified value, size and digest
 * string. AppstoreDigest groups these beans by output path and replaces an entry whose name
 * matches a new one. Within one path, the name therefore acts as the key.
 */
package kd.bos.mc.pojo.digest;

import java.io.Serializable;

/**
 * Digest entry of one file in the app store.
 */
public class AppstoreFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private long lastModified;
    private long size;
    private String digest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
