/*
 * Holds an exclusive upgrade marker keyed by the update id for the life of an upgrade. start()
 * acquires it and end() releases it regardless of the result.
 */
package kd.bos.mc.upgrade.listener;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.marker.Markers;

/**
 * 升级信号量监听器
 *
 */
public class UpgradeSemaphoreListener implements UpgradeLifeCycleListener{
    
    private final long updateId;

    public UpgradeSemaphoreListener(long updateId) {this.updateId = updateId;}

    /**
     * 获取升级任务独占锁
     */
    @Override
    public void start() {
        try {
            Markers.upgradeMarker().acquire(String.valueOf(updateId));
        } catch (Exception e) {
            // Any failure to acquire is rethrown as a KDException with code 625 naming the update
            // id.
            throw new KDException(new ErrorCode(String.valueOf(625), String.format("marker upgrade id %d execute fail.", updateId)));
        }
    }

    @Override
    public void end(UpgradeResultData upgradeResultData) {
        Markers.upgradeMarker().release(String.valueOf(updateId));
    }
}
