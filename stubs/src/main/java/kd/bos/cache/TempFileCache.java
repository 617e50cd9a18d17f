package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the platform's temporary-file cache, where an upload control leaves the files a
 * user uploads: the bytes are kept in process under a URL, and read back by that URL.
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /**
     * Keeps the content of the stream and returns the URL it can be read back by. The timeout
     * (seconds) is not enforced in process.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, in.readAllBytes());
        return url;
    }

    /**
     * The content kept under url, or null when there is none.
     */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
