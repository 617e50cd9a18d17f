/*
 * Base for restart services. At construction it takes the environment, the patch info, the patch's
 * first data center as target, and a restart marker keyed by environment number, all from the
 * current MainUpgradeContext.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.mc.marker.Marker;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;

public abstract class AbstractRestartService implements RestartService {

    final Environment environment;

    final Marker marker;

    protected final PatchInfo patchInfo;

    final MainUpgradeContext ctx = MainUpgradeContext.get();

    final DataCenter target;

    EnvironmentChecker envChecker;

    public AbstractRestartService() {
        this.environment = ctx.environment();
        this.patchInfo = ctx.patchInfo();
        // Only the first data center is targeted, and an empty list throws
        // IndexOutOfBoundsException.
        this.target = patchInfo.getDataCenters().get(0);
        this.marker = Markers.restartMarker(environment.getEnvNumber());
    }


}
