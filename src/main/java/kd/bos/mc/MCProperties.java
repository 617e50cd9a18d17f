package kd.bos.mc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * Settings of the management center: a system property of the same name wins, otherwise the value
 * comes from mc.properties on the class path.
 */
public class MCProperties {

    private static final Logger logger = LoggerBuilder.getLogger(MCProperties.class);
    private static final String FILE_NAME = "mc.properties";
    private static final String PAAS_PREFIX = "4gpaas.";
    private static final Properties PROPERTIES = load();

    private MCProperties() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = MCProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            logger.error("load {} failed.", FILE_NAME, e);
        }
        return properties;
    }

    /**
     * @return the setting, or null when it is set nowhere
     */
    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : PROPERTIES.getProperty(key);
    }

    /**
     * URL template of a cloud-operations API operation; callers keep only its path.
     */
    public static String get4GPaas(String operation) {
        String value = get(PAAS_PREFIX + operation);
        return value == null ? "" : value;
    }
}
