/*
 * Startup hook that runs UpgradeStatusMaintenanceUtils.rectify once each time start is called.
 */
package kd.bos.mc.upgrade.framework.manager;

import kd.bos.mc.core.starter.MCStarter;
import kd.bos.mc.utils.UpgradeStatusMaintenanceUtils;

/**
 * desc: 升级状态维护
 */
public class UpgradeStatusMaintenanceStarter implements MCStarter {
    @Override
    public void start() {
        UpgradeStatusMaintenanceUtils.rectify();
    }
}
