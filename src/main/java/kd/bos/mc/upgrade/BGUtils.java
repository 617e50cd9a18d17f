package kd.bos.mc.upgrade;

import kd.bos.mc.service.EnvironmentService;

/**
 * Blue-green deployment state of a cluster. While the cluster runs its green (new) side, a
 * data-center upgrade does not record the data-center versions.
 */
public class BGUtils {

    /**
     * Cluster advanced setting that is "true" while the cluster's current side is green.
     */
    private static final String CURRENT_GREEN_CFG = "mc.upgrade.bg.currentgreen";

    private BGUtils() {
    }

    public static boolean isCurrentGreen(long envId) {
        return Boolean.parseBoolean(EnvironmentService.getClusterAdvanceCfg(envId, CURRENT_GREEN_CFG));
    }
}
