/*
 * Registry of one ExecuteUpgradeThread per upgrade id on this node; the Redis shutdown poller uses
 * exists to find local upgrades and shutdown to stop them.
 */
package kd.bos.mc.upgrade.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.upgrade.ExecuteUpgradeThread;

/**
 * desc: 管理env_upgrade线程
 *      register 注册 - 升级主流程启动时, 需要注册线程
 *      shutdown 关闭 - 升级终止触发，需要关闭线程
 *      unregister 注销 - 升级完成，需注销该算力
 */
public class UpgradeManager {
    private final static Map<Long, ExecuteUpgradeThread> HOLDER = new ConcurrentHashMap<>();
    
    public static void register(ExecuteUpgradeThread thread) {
        // Registering a second thread under the same id replaces the first, which shutdown then no
        // longer reaches.
        HOLDER.put(thread.getUpgradeParam().getUpdateId(), thread);
    }

    public static void unregister(Long upgradeId) {
        // The null checks matter because ConcurrentHashMap throws NullPointerException for null
        // keys.
        if (upgradeId != null) {
            HOLDER.remove(upgradeId);
        }
        
    }

    public static void shutdown(Long upgradeId) {
        if (upgradeId != null) {
            ExecuteUpgradeThread runner = HOLDER.get(upgradeId);
            if (runner != null) {
                runner.shutdown();
            }
        }
    }

    public static boolean exists(Long id) {
        if (id == null) {
            return false;
        }
        return HOLDER.containsKey(id);
    }
}
