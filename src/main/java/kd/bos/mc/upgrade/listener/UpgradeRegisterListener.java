/*
 * Registers the upgrade runner with UpgradeManager when the upgrade starts. When the upgrade ends,
 * it unregisters the runner by the update id from the result data, whether the upgrade succeeded
 * or not.
 */
package kd.bos.mc.upgrade.listener;

import kd.bos.mc.upgrade.ExecuteUpgradeThread;
import kd.bos.mc.upgrade.framework.UpgradeManager;

/**
 * 升级注册监听器
 *
 */
public class UpgradeRegisterListener implements UpgradeLifeCycleListener{

    private final ExecuteUpgradeThread runner;

    public UpgradeRegisterListener(ExecuteUpgradeThread runner) {this.runner = runner;}

    @Override
    public void start() {
        UpgradeManager.register(this.runner);
    }

    @Override
    public void end(UpgradeResultData upgradeResultData) {
        UpgradeManager.unregister(upgradeResultData.getUpdateId());
    }
}
