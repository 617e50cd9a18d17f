package kd.bos.mc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text helpers. Release lists stamp their entries in the "yyyy-MM-ddHHmmss" form.
 */
public final class DateUtils {

    public static final String IN_FORMAT = "yyyy-MM-ddHHmmss";

    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * @return now as "yyyy-MM-ddHHmmss"
     */
    public static String getInFormatDateTime() {
        return new SimpleDateFormat(IN_FORMAT).format(new Date());
    }

    /**
     * @return now as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getFormatDateTime() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    /**
     * Rewrites a "yyyy-MM-ddHHmmss" time in another pattern.
     */
    public static String translateFormat(String time, String toPattern) {
        return translateFormat(time, IN_FORMAT, toPattern);
    }

    /**
     * Rewrites a time from one pattern to another; a blank or unparsable time is returned as given.
     */
    public static String translateFormat(String time, String fromPattern, String toPattern) {
        if (time == null || time.trim().isEmpty()) {
            return time;
        }
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(time.trim()));
        } catch (ParseException e) {
            return time;
        }
    }
}
