/*
 * Builds one File from a path string and treats null as empty; getFullPath resolves a relative
 * result against the working directory.
 */
package kd.bos.mc.mode;

import java.io.File;

/**
 * 本地文件路径：去掉 "file://" 前缀并统一分隔符后得到的文件。
 */
public class MCFile {

    private final File file;

    public MCFile(String path) {
        String p = path == null ? "" : path;
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        // Either slash kind becomes the platform's separator, so on Unix "a\b/c" gives a/b/c.
        p = p.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        this.file = new File(p);
    }

    public File getFile() {
        return file;
    }

    public String getFullPath() {
        return file.getAbsolutePath();
    }
}
