/*
 * Tracks running per-data-center upgrade threads in a two-level map from upgrade id to data-center
 * id to thread, so one termination can interrupt every data center of an upgrade. register checks
 * the cluster-wide shutdown set first and interrupts, instead of storing, a thread whose upgrade
 * is already being stopped. unregister drops one data center and removes the upgrade entry once
 * none remain, which is what exists then reports.
 */
package kd.bos.mc.upgrade.framework;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.upgrade.UpgradeDataCenterThread;
import kd.bos.mc.upgrade.framework.impl.DataCenterUpgradeInterrupted;

/**
 * desc: 管理升级线程
 *      register 注册 - 升级主流程启动时, 需要注册线程
 *      shutdown 关闭 - 升级终止触发，需要关闭线程
 *      unregister 注销 - 升级完成，需注销该算力
 */
public class UpgradeDataCenterThreadManager {
    private static final Map<Long, Map<Long, UpgradeDataCenterThread>> HOLDER = new ConcurrentHashMap<>();

    public static void register(UpgradeDataCenterThread upgradeThread) {
        long updateId = upgradeThread.getDcUpgradeParam().getUpdateId();
        // 二次校验, 排除注册时正好收到来自root manage的终止信号
        if (UpgradeShutdownFactory.getHelper().exits(updateId)) {
            upgradeThread.interrupt(new DataCenterUpgradeInterrupted());
            return;
        }
        Long centerId = upgradeThread.getDataCenter().getCenterId();
        // A new inner map is created and stored atomically when absent; an existing map is reused.
        Map<Long, UpgradeDataCenterThread> dataCenterThreadMap = HOLDER.computeIfAbsent(updateId, k -> new ConcurrentHashMap<>(8));
        // A second thread registered for the same upgrade and data center replaces the first,
        // which shutdown can then no longer reach.
        dataCenterThreadMap.put(centerId, upgradeThread);
    }

    public static void unregister(Long updateId, Long centerId) {
        Map<Long, UpgradeDataCenterThread> dataCenterThreadMap = HOLDER.get(updateId);
        if (dataCenterThreadMap != null) {
            dataCenterThreadMap.remove(centerId);
            // Dropping the empty inner map makes exists return false for this upgrade once its
            // last data center has finished.
            if (dataCenterThreadMap.isEmpty()) {
                HOLDER.remove(updateId);
            }
        }
    }

    public static void shutdown(Long updateId) {
        Map<Long, UpgradeDataCenterThread> dataCenterThreadMap = HOLDER.get(updateId);
        if (Objects.nonNull(dataCenterThreadMap)) {
            // One DataCenterUpgradeInterrupted instance is shared by every thread of the upgrade;
            // shutdown leaves the entries in place, so threads still need unregister.
            DataCenterUpgradeInterrupted interrupted = new DataCenterUpgradeInterrupted();
            dataCenterThreadMap.values().forEach(t -> t.interrupt(interrupted));
        }
    }

    public static boolean exists(Long id) {
        if (id == null) {
            return false;
        }
        return HOLDER.containsKey(id);
    }
}
