/*
 * Loads two name lists from the classpath lazily, each on its first request, and caches them for
 * the life of the class. read keeps the file's line order, drops blank lines, "#" lines and
 * duplicates, and returns an unmodifiable set, so callers cannot change the cached copy.
 */
package kd.bos.mc.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * Name lists shipped with the management center, one name a line ("#" starts a comment).
 */
public class MCResources {

    private static final Logger logger = LoggerBuilder.getLogger(MCResources.class);
    private static final String PRIVATE_PACKAGES = "mcresources/private-packages.txt";
    private static final String PRODUCT_NUMBERS = "mcresources/product-numbers.txt";

    /**
     * Null until first requested; volatile makes the assigned set visible to all threads.
     */
    private static volatile Set<String> privatePackages;
    private static volatile Set<String> productNumbers;

    private MCResources() {
    }

    /**
     * Names of private packages that may not be uploaded or installed.
     */
    public static Set<String> getConstellationFiles() {
        if (privatePackages == null) {
            privatePackages = read(PRIVATE_PACKAGES);
        }
        return privatePackages;
    }

    /**
     * Numbers of the component products whose versions are merged into the version list.
     */
    public static Set<String> getProductNumberFiles() {
        if (productNumbers == null) {
            productNumbers = read(PRODUCT_NUMBERS);
        }
        return productNumbers;
    }

    private static Set<String> read(String resource) {
        Set<String> names = new LinkedHashSet<>();
        try (InputStream in = MCResources.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource gives an empty set, which is cached like any other result, so the
            // resource is not looked up again.
            if (in == null) {
                logger.warn("resource {} not found.", resource);
                return Collections.emptySet();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String name = line.trim();
                // Only lines whose trimmed text starts with "#" are comments; "a # b" stays one
                // name.
                if (!name.isEmpty() && !name.startsWith("#")) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            // On a read error the names read so far are still returned and cached.
            logger.error("read resource {} failed.", resource, e);
        }
        return Collections.unmodifiableSet(names);
    }
}
