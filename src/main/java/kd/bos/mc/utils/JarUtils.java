package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;

/**
 * Jar helpers for merging patch jars into app store packages.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * Unpacks a jar into the folder dstPath.
     */
    public static void unJar(File jar, String dstPath) throws IOException {
        ZipUtils.unzip(jar, dstPath, false);
    }
}
