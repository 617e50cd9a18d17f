/*
 * Part of the platform database stand-in: the text of every schema/*.sql file on the classpath
 * (each folder in file-name order), read once.
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SchemaLoader {

    private static List<String> scripts;

    private SchemaLoader() {
    }

    public static synchronized List<String> scripts() {
        if (scripts == null) {
            List<String> texts = new ArrayList<>();
            try {
                Enumeration<URL> folders = SchemaLoader.class.getClassLoader().getResources("schema");
                while (folders.hasMoreElements()) {
                    File[] files = new File(folders.nextElement().toURI()).listFiles((dir, name) -> name.endsWith(".sql"));
                    Arrays.sort(files);
                    for (File file : files) {
                        texts.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            scripts = Collections.unmodifiableList(texts);
        }
        return scripts;
    }
}
