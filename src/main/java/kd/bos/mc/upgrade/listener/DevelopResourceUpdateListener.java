/*
 * After a successful upgrade, and only when SystemParam.isWithDevOpsRight() is false, hands an
 * UpgradeResourceScanRunner for the environment to ExecutorFactory to synchronize develop
 * resources. Both flags are passed to the runner unchanged, and a failed upgrade triggers nothing.
 */
package kd.bos.mc.upgrade.listener;

import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.sec.UpgradeResourceScanRunner;
import kd.bos.mc.utils.ExecutorFactory;

/**
 * 开发资源更新监听器
 */
public class DevelopResourceUpdateListener implements UpgradeLifeCycleListener {

    private final long envId;
    private final boolean execAppStoreUpdate;
    private final boolean execStaticRsUpdate;

    public DevelopResourceUpdateListener(long envId, boolean execAppStoreUpdate, boolean execStaticRsUpdate) {
        this.envId = envId;
        this.execAppStoreUpdate = execAppStoreUpdate;
        this.execStaticRsUpdate = execStaticRsUpdate;
    }

    @Override
    public void end(UpgradeResultData upgradeResultData) {
        if (upgradeResultData.isSuccess() && !SystemParam.isWithDevOpsRight()) {
            ExecutorFactory.executeDevelopResourceSynchronize(envId,
                new UpgradeResourceScanRunner(envId, execAppStoreUpdate, execStaticRsUpdate));
        }
    }
}
