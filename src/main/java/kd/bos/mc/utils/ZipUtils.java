package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers for patch packages, app store packages and static resources.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Unpacks a zip into dstPath, or into dstPath/&lt;zip name without extension&gt; when intoSubDir.
     * Entries that would land outside the target are refused.
     */
    public static void unzip(File zip, String dstPath, boolean intoSubDir) throws IOException {
        Path target = new File(dstPath).toPath().toAbsolutePath().normalize();
        if (intoSubDir) {
            String name = zip.getName();
            int dot = name.lastIndexOf('.');
            target = target.resolve(dot > 0 ? name.substring(0, dot) : name).normalize();
        }
        Files.createDirectories(target);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Packs a folder into zipFilePath with the folder itself as the top entry ("app/..."), the
     * form unzip(zip, dir, false) gives back.
     */
    public static void patchZip(File dir, String zipFilePath) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(zipFilePath).toPath()))) {
            add(out, dir, dir.getName() + "/", false);
        }
    }

    /**
     * Packs the content of a folder into zipFilePath, entries relative to the folder. A sub folder
     * named *.zip or *.jar is packed the same way and stored as that archive, so a patch kept as
     * plain files (kdpkgs.xml at the top, dm/x.zip/ as a folder) becomes the zip an upload takes.
     */
    public static void zip(File dir, String zipFilePath) throws IOException {
        try (OutputStream file = Files.newOutputStream(new File(zipFilePath).toPath());
             ZipOutputStream out = new ZipOutputStream(file)) {
            add(out, dir, "", true);
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, boolean nested) throws IOException {
        File[] files = dir.listFiles();
        if (!prefix.isEmpty()) {
            out.putNextEntry(new ZipEntry(prefix));
            out.closeEntry();
        }
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            boolean archive = nested && file.isDirectory() && (name.endsWith(".zip") || name.endsWith(".jar"));
            if (file.isDirectory() && !archive) {
                add(out, file, prefix + name + "/", nested);
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + name));
            if (archive) {
                File tmp = File.createTempFile("nested", ".zip");
                try {
                    zip(file, tmp.getPath());
                    Files.copy(tmp.toPath(), out);
                } finally {
                    Files.deleteIfExists(tmp.toPath());
                }
            } else {
                Files.copy(file.toPath(), out);
            }
            out.closeEntry();
        }
    }
}
