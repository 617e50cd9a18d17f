/*
 * Interruption callback that calls the given data-center upgrade thread's no-argument interrupt;
 * UpgradeDataCenterThreadManager passes instances to each thread's interrupt(UpgradeInterrupted).
 */
package kd.bos.mc.upgrade.framework.impl;

import kd.bos.mc.upgrade.UpgradeDataCenterThread;
import kd.bos.mc.upgrade.framework.UpgradeInterrupted;

public class DataCenterUpgradeInterrupted implements UpgradeInterrupted<UpgradeDataCenterThread> {

    @Override
    public void accept(UpgradeDataCenterThread upgradeDataCenterThread) {
        upgradeDataCenterThread.interrupt();
    }
}
