package kd.bos.mc.common.utils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Path, id and text helpers shared by the management center.
 */
public class CommonUtils {

    /**
     * Characters a directory path handed to a shell must not hold.
     */
    private static final Pattern ILLEGAL_PATH_CHARS = Pattern.compile("[;&|`$<>\"'*?!\\r\\n\\t]");

    private CommonUtils() {
    }

    /**
     * A random positive id of up to 18 digits.
     */
    public static long createRandomID() {
        return ThreadLocalRandom.current().nextLong(100_000_000_000_000_000L, 1_000_000_000_000_000_000L);
    }

    public static String genUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Milliseconds as hours, minutes and seconds, e.g. 3723000 gives "1小时2分3秒".
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(ResManager.loadKDString("%1$d小时%2$d分%3$d秒", "CommonUtils_0", "bos-mc-upgrade"), hours, minutes, secs);
        }
        if (minutes > 0) {
            return String.format(ResManager.loadKDString("%1$d分%2$d秒", "CommonUtils_1", "bos-mc-upgrade"), minutes, secs);
        }
        return String.format(ResManager.loadKDString("%d秒", "CommonUtils_2", "bos-mc-upgrade"), secs);
    }

    /**
     * The path with this system's separators, repeated separators folded, ending in one separator.
     */
    public static String getDirPath(String path) {
        String filePath = getFilePath(path);
        return filePath.endsWith(File.separator) ? filePath : filePath + File.separator;
    }

    /**
     * The path with this system's separators and repeated separators folded (a leading "\\" of a
     * Windows share and a "file://" prefix are kept).
     */
    public static String getFilePath(String path) {
        if (path == null) {
            return "";
        }
        if (path.startsWith("file://")) {
            return "file://" + getFilePath(path.substring("file://".length()));
        }
        String sep = File.separator;
        String unified = path.replace("/", sep).replace("\\", sep);
        String prefix = "";
        if (unified.startsWith(sep + sep) && "\\".equals(sep)) {
            prefix = sep;
            unified = unified.substring(1);
        }
        String doubled = sep + sep;
        while (unified.contains(doubled)) {
            unified = unified.replace(doubled, sep);
        }
        return prefix + unified;
    }

    /**
     * A URL with "/" separators only and no repeated "/" after the scheme.
     */
    public static String getUrlPath(String url) {
        if (url == null) {
            return "";
        }
        String unified = url.trim().replace("\\", "/");
        int start = unified.indexOf("://");
        String head = start >= 0 ? unified.substring(0, start + 3) : "";
        String rest = start >= 0 ? unified.substring(start + 3) : unified;
        while (rest.contains("//")) {
            rest = rest.replace("//", "/");
        }
        return head + rest;
    }

    /**
     * As getUrlPath, ending in "/".
     */
    public static String getUrlPathWithSeparator(String url) {
        String path = getUrlPath(url);
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The path with backslashes for a Windows warehouse, forward slashes otherwise.
     */
    public static String getCorrectPath(String path, boolean isWindows) {
        if (path == null) {
            return "";
        }
        return isWindows ? path.replace("/", "\\") : path.replace("\\", "/");
    }

    /**
     * Joins the parts with the separator, with exactly one separator at each joint. Blank parts
     * are left out.
     */
    public static String joinSeparator(String separator, String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            String item = part;
            if (builder.length() > 0) {
                while (item.startsWith(separator)) {
                    item = item.substring(separator.length());
                }
                if (!endsWith(builder, separator)) {
                    builder.append(separator);
                }
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static boolean endsWith(StringBuilder builder, String suffix) {
        int from = builder.length() - suffix.length();
        return from >= 0 && builder.indexOf(suffix, from) == from;
    }

    /**
     * Text made safe to show inside HTML; null gives "".
     */
    public static String getStringToHtml(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }

    /**
     * An exception message for the user: null gives a generic text, and the class name of a
     * wrapped exception ("java.io.IOException: x") is dropped.
     */
    public static String getErrorMessage(String message) {
        if (StringUtils.isBlank(message)) {
            return ResManager.loadKDString("未知错误", "CommonUtils_3", "bos-mc-upgrade");
        }
        return message.replaceFirst("^([a-zA-Z_$][\\w$]*\\.)+[A-Z][\\w$]*(Exception|Error):\\s*", "");
    }

    /**
     * True for a non-blank absolute directory path (Unix "/..." or Windows "C:\...") that holds no
     * ".." part and no character with a meaning to a shell.
     */
    public static boolean isLegalDirPath(String path) {
        if (StringUtils.isBlank(path) || ILLEGAL_PATH_CHARS.matcher(path).find()) {
            return false;
        }
        String unified = path.replace("\\", "/");
        if (unified.equals("..") || unified.startsWith("../") || unified.contains("/../") || unified.endsWith("/..")) {
            return false;
        }
        return unified.startsWith("/") || unified.matches("^[a-zA-Z]:/.*");
    }

    public static boolean isLightWeightDeploy() {
        return SystemParam.isLightWeightDeploy();
    }

    /**
     * True when the environment is the management center itself.
     */
    public static boolean isMCEnv(long envId) {
        return Constants.MC_SELF_ENV_ID == envId;
    }

    /**
     * True when this management center runs on Windows.
     */
    public static boolean isWindows() {
        return StringUtils.startsWithIgnoreCase(System.getProperty("os.name"), "windows");
    }
}
