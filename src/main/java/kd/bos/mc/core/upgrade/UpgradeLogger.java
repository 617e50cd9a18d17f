package kd.bos.mc.core.upgrade;

/**
 * Log of one upgrade run, shown to the user.
 */
public interface UpgradeLogger {

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    long getUpdateId();
}
