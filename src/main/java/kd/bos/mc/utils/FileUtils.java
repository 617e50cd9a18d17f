package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Local file helpers for temp folders of uploads and upgrades.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes everything inside the folder path; the folder itself stays.
     */
    public static void delAllFile(String path) throws IOException {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } else {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    /**
     * Writes the stream to the file, creating its folder, and closes the stream.
     */
    public static void saveFileByInputStream(InputStream in, File file) throws IOException {
        try (InputStream input = in) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates the folder and its parents when missing.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
