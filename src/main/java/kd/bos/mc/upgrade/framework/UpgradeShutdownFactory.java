/*
 * Returns the Redis-backed shutdown helper singleton to every caller.
 */
package kd.bos.mc.upgrade.framework;

import kd.bos.mc.core.upgrade.AbstractUpgradeShutdown;

public class UpgradeShutdownFactory {
    public static AbstractUpgradeShutdown getHelper() {
        return RedisUpgradeShutdownHelper.getInstance();
    }
}
