package kd.bos.mc;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants shared by the management center.
 */
public class Constants {

    /**
     * Id of the environment record that stands for the management center itself.
     */
    public static final Long MC_SELF_ENV_ID = 1L;

    /**
     * Default wait for the cluster to come back online after a restart, in minutes.
     */
    public static final Integer APPS_RESTART_DEFAULT_TIMEOUT = 30;

    /**
     * Default wait for a metadata rebuild, in minutes.
     */
    public static final Integer REBUILD_METADATA_DEFAULT_TIMEOUT = 120;

    /**
     * Name shown for the base platform product of a standard patch.
     */
    public String getCosmicBosName() {
        return ResManager.loadKDString("平台", "Constants_0", "bos-mc-upgrade");
    }
}
