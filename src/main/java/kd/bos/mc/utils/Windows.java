package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import kd.bos.mc.mode.MCFile;

/**
 * Helpers for warehouses and stores kept on a local or shared Windows path ("file://D:\patch").
 */
public final class Windows {

    private Windows() {
    }

    /**
     * Turns a "file:" URL into a local folder path ending in a separator: "file://D:\patch" gives
     * "D:\patch\", "file:///data/patch" gives "/data/patch/"; a share "file:\\\\host\s" keeps its
     * leading backslashes.
     */
    public static String getTruePath(String path) {
        String p = localPath(path);
        if (p.endsWith("\\") || p.endsWith("/")) {
            return p;
        }
        return p + (p.indexOf('\\') >= 0 || p.matches("^[A-Za-z]:.*") ? "\\" : "/");
    }

    /**
     * Copies a file or folder into the folder dstDir, keeping its name.
     */
    public static void copyFile(String src, String dstDir) throws IOException {
        File source = new MCFile(localPath(src)).getFile();
        File target = new MCFile(localPath(dstDir)).getFile();
        if (source.isDirectory()) {
            FileUtils.copyDirectoryToDirectory(source, target);
        } else {
            FileUtils.copyFileToDirectory(source, target);
        }
    }

    /**
     * Moves a file or folder into the folder dstDir, keeping its name.
     */
    public static void move(String src, String dstDir) throws IOException {
        FileUtils.moveToDirectory(new MCFile(localPath(src)).getFile(), new MCFile(localPath(dstDir)).getFile(), true);
    }

    private static String localPath(String path) {
        String p = path.trim();
        if (p.regionMatches(true, 0, "file:", 0, 5)) {
            p = p.substring(5);
            if (p.matches("^[/\\\\]+[A-Za-z]:.*")) {
                p = p.replaceFirst("^[/\\\\]+", "");
            } else if (p.startsWith("//")) {
                p = p.substring(2);
            }
        }
        return p;
    }
}
