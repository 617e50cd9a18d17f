package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stands in for the platform's encoder of sensitive configuration values. The stand-in encoding
 * is Base64 of the UTF-8 text under the marker prefix {@value #PREFIX}, so a reader can tell an
 * encoded value and take it back.
 */
public class Encrypters {

    public static final String PREFIX = "{base64}";

    private Encrypters() {
    }

    public static String encode(String value) {
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        return PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
