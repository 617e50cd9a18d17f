package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stands in for the platform's exception helper: the full stack trace as text.
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
