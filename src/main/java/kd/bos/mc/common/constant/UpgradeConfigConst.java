package kd.bos.mc.common.constant;

/**
 * Keys of the upgrade step switches in a cluster's advanced configuration.
 */
public class UpgradeConfigConst {

    public static final String APPSTORE = "mc.upgrade.appstore";
    public static final String JAR_HOT_SWAP = "mc.upgrade.jarhotswap";
    public static final String STATIC_RESOURCE = "mc.upgrade.staticresource";
    public static final String CLUSTER_RESTART = "mc.upgrade.clusterrestart";
    public static final String DATACENTER = "mc.upgrade.datacenter";
    public static final String METADATA = "mc.upgrade.metadata";

    /**
     * Every step switch, each once.
     */
    public static final String[] UPGRADE_CONFIGS = {
            APPSTORE, JAR_HOT_SWAP, STATIC_RESOURCE, CLUSTER_RESTART, DATACENTER, METADATA};

    private UpgradeConfigConst() {
    }
}
