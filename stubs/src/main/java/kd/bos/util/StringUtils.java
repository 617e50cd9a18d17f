package kd.bos.util;

/**
 * Stands in for the platform's string helper; the checks are those of commons-lang3, plus the
 * empty-string constant.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private StringUtils() {
    }

    public static String getEmpty() {
        return EMPTY;
    }
}
