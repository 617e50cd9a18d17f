/*
 * Startup hook that starts the Redis polling task for termination signals, runs self-upgrade
 * shutdown initialisation, then force-releases the system-parameter marker, in that order.
 */
package kd.bos.mc.upgrade.framework.manager;

import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.core.starter.MCStarter;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;

/**
 * desc: 升级终止信号handler构造
 */
public class UpgradeShutdownInitStarter implements MCStarter {
    @Override
    public void start() {
        UpgradeShutdownFactory.getHelper().init();
        SelfUpgradeController.upgradeShutdownInit();
        Markers.validateMarker().forceRelease();// 强制释放系统参数Marker
    }
}
