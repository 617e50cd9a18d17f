package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the slf4j logger of a class.
 */
public class LoggerBuilder {

    private LoggerBuilder() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
