package kd.bos.dataentity.resource;

/**
 * Stands in for the platform's multi-language resource manager: a text is looked up by key and
 * project, and the default text given by the caller is what comes back.
 */
public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the default text, formatted with the arguments when any are given.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
