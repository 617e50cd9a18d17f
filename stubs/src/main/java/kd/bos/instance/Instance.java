package kd.bos.instance;

/**
 * Stands in for the platform's description of the running node. The application name comes from
 * the system property appName (default "mc").
 */
public class Instance {

    private Instance() {
    }

    public static String getAppName() {
        return System.getProperty("appName", "mc");
    }
}
