package kd.bos.mc.pojo.digest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Digest list of the app store: for each output path, the entries of its files.
 */
public class AppstoreDigest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<AppstoreFile>> files = new LinkedHashMap<>();

    public Map<String, List<AppstoreFile>> getFiles() {
        return files;
    }

    public void setFiles(Map<String, List<AppstoreFile>> files) {
        this.files = files;
    }

    /**
     * Puts the entry under the output path, replacing the entry of the same file name.
     */
    public void modifyAppstoreFile(String outPath, AppstoreFile appstoreFile) {
        List<AppstoreFile> entries = files.computeIfAbsent(outPath, k -> new ArrayList<>());
        entries.removeIf(entry -> entry.getName() != null && entry.getName().equals(appstoreFile.getName()));
        entries.add(appstoreFile);
    }
}
