/*
 * Parameter object for one data-center upgrade run. Environment, update id, patch, Windows flag
 * and big-table-pack flag are fixed at construction. The upgrade model can be replaced later. App
 * group and the gray flags are set through setters and stay null and false until then.
 */
package kd.bos.mc.upgrade;

/**
 * What one data-center upgrade run needs from the upgrade: the cluster, the update, the patch,
 * the server kind, the mode and the gray settings.
 */
public class DCUpgradeParam {

    private final long envId;
    private final long updateId;
    private final PatchInfo patchInfo;
    /**
     * Whether the servers are Windows, fixed for the whole run.
     */
    private final boolean windows;
    private final boolean bigTablePack;
    /**
     * Not final, so a caller can swap the model after construction.
     */
    private UpgradeModel upgradeModel;
    /**
     * Null until setAppGroup is called.
     */
    private String appGroup;
    /**
     * Both gray flags default to false unless set.
     */
    private boolean grayUpgrade;
    private boolean allAppGray;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public DCUpgradeParam(long envId, long updateId, PatchInfo patchInfo, boolean windows, boolean bigTablePack,
                          UpgradeModel upgradeModel) {
        this.envId = envId;
        this.updateId = updateId;
        this.patchInfo = patchInfo;
        this.windows = windows;
        this.bigTablePack = bigTablePack;
        this.upgradeModel = upgradeModel;
    }

    public long getEnvId() {
        return envId;
    }

    public long getUpdateId() {
        return updateId;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public boolean isWindows() {
        return windows;
    }

    public boolean isBigTablePack() {
        return bigTablePack;
    }

    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public boolean isGrayUpgrade() {
        return grayUpgrade;
    }

    public void setGrayUpgrade(boolean grayUpgrade) {
        this.grayUpgrade = grayUpgrade;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }
}
