// Stand-in for the HTTP file hosts (patch warehouse, app store, static resources) and for the
// OpenResty file agent beside them: GET serves files under a root folder (a folder answers with
// its names, one a line); POST copy/, mv/, mkdir/,
// clear/, unzip/ (JSON {"filename","srcpath","dstpath"}) and upload/?path=<dir> (multipart "file")
// do that work on this machine's file system (relative paths resolve under the root folder).
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileServerStub extends StubHttpServer {

    private final File root;

    /**
     * @param root folder served by GET (created if missing)
     */
    public FileServerStub(File root) {
        this.root = root.getAbsoluteFile();
        if (!this.root.exists() && !this.root.mkdirs()) {
            throw new IllegalStateException("cannot create " + root);
        }
    }

    public File getRoot() {
        return root;
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod())) {
            File file = new File(root, decode(path));
            if (file.isDirectory()) {
                String[] names = file.list();
                reply(exchange, 200, "text/plain", String.join("\n", names == null ? new String[0] : names));
                return;
            }
            if (!file.isFile()) {
                reply(exchange, 404, "text/plain", "404 Not Found: " + path);
                return;
            }
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        try {
            String op = path.replaceAll("^/+", "").replaceAll("/+$", "");
            if ("upload".equals(op)) {
                upload(exchange, body);
            } else {
                JSONObject json = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                agent(op, json);
            }
            reply(exchange, 200, "text/plain", "ok");
        } catch (FileNotFoundException e) {
            reply(exchange, 404, "text/plain", "not found: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private void agent(String op, JSONObject json) throws IOException {
        String name = json.getString("filename");
        File dst = resolve(json.getString("dstpath"));
        switch (op) {
            case "mkdir":
                Files.createDirectories(dst.toPath());
                return;
            case "clear":
                delete(new File(dst, "temp"));
                return;
            case "copy": {
                File src = source(json.getString("srcpath"), name);
                Files.createDirectories(dst.toPath());
                if (src.isDirectory()) {
                    copyTree(src.toPath(), dst.toPath());
                } else {
                    Files.copy(src.toPath(), new File(dst, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            }
            case "mv": {
                File src = source(json.getString("srcpath"), name);
                if (dst.isDirectory() || (name != null && !name.isEmpty())) {
                    Files.createDirectories(dst.toPath());
                    Files.move(src.toPath(), new File(dst, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.createDirectories(dst.getAbsoluteFile().getParentFile().toPath());
                    Files.move(src.toPath(), dst.toPath());
                }
                return;
            }
            case "unzip":
                unzip(source(json.getString("srcpath"), name), dst);
                return;
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String dir = query(exchange).get("path");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (dir == null || type == null || !type.contains("boundary=")) {
            throw new IllegalArgumentException("upload needs ?path= and a multipart body");
        }
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delimiter, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String fileName = attribute(headers, "filename");
            if ("file".equals(attribute(headers, "name")) && fileName != null) {
                File target = new File(resolve(dir), new File(fileName).getName());
                Files.createDirectories(target.getParentFile().toPath());
                int start = headEnd + 4;
                byte[] content = new byte[Math.max(next - 2 - start, 0)];
                System.arraycopy(body, start, content, 0, content.length);
                Files.write(target.toPath(), content);
                return;
            }
            pos = next;
        }
        throw new IllegalArgumentException("no multipart part named file");
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int idx = headers.indexOf(marker);
        if (idx < 0) {
            marker = ";" + key + "=\"";
            idx = headers.indexOf(marker);
        }
        if (idx < 0) {
            return null;
        }
        int start = idx + marker.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private File source(String srcPath, String name) throws FileNotFoundException {
        File src = resolve(srcPath);
        if (name != null && !name.isEmpty()) {
            src = new File(src, name);
        }
        if (!src.exists()) {
            throw new FileNotFoundException(src.getPath());
        }
        return src;
    }

    private File resolve(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path missing");
        }
        String p = path.startsWith("file://") ? path.substring("file://".length()) : path;
        File file = new File(p);
        return file.isAbsolute() ? file : new File(root, p);
    }

    private static void unzip(File zip, File dst) throws IOException {
        Path base = dst.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IllegalArgumentException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copyTree(Path src, Path dst) throws IOException {
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
