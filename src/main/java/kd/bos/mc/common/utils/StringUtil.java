package kd.bos.mc.common.utils;

/**
 * Text helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * The text without spaces, tabs and line breaks; null gives "".
     */
    public static String replaceBlank(String text) {
        return text == null ? "" : text.replaceAll("\\s+", "");
    }
}
