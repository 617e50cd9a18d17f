package kd.bos.dataentity.utils;

/**
 * Stands in for the platform's string helper of the data-entity layer; the checks it is called
 * for (isBlank, isEmpty, equals, join, reverse, removeEnd, removePattern, startsWith, ...) are
 * those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private StringUtils() {
    }
}
