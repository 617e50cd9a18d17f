/*
 * Holds where one cluster's patches and apps go: the paths and URLs of the patch, gray and
 * app-store warehouses, the OS and nginx flags, the server root, and the machines used for
 * patches, the app store and rs. Only clusterId is final, and subclasses fill the protected
 * fields. The machine fields stay null until a subclass sets them.
 */
package kd.bos.mc.upload;

import kd.bos.mc.mode.Machine;

/**
 * 补丁上传与应用仓库更新所需的服务器信息
 */
public abstract class UploadInfo {

    private final long clusterId;

    protected String url;

    protected String patchWarehousePath;

    protected String patchWarehouseUrl;

    protected String grayWarehousePath;

    protected String grayWarehouseUrl;

    protected boolean isWindows;

    protected String nginxServer;

    protected String serverRootPath;

    protected boolean isNginxServer;

    protected Machine patchMachine;

    protected Machine appStoreMachine;

    protected Machine rsMachine;

    protected String appstorePath;

    protected String appStoreUrl;

    protected String rsPath;

    protected UploadInfo(long clusterId, String url) {
        this.clusterId = clusterId;
        this.url = url;
    }

    /**
     * Subclasses fill the machine fields here. Nothing in this class calls it, so a caller that
     * needs getPatchMachine or getAppStoreMachine must make sure it has run first.
     */
    public abstract void initMachine();

    public long getClusterId() {
        return clusterId;
    }

    public String getPatchWarehousePath() {
        return patchWarehousePath;
    }

    public String getPatchWarehouseUrl() {
        return patchWarehouseUrl;
    }

    public String getGrayWarehousePath() {
        return grayWarehousePath;
    }

    public String getGrayWarehouseUrl() {
        return grayWarehouseUrl;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public String getNginxServer() {
        return nginxServer;
    }

    public String getServerRootPath() {
        return serverRootPath;
    }

    public boolean isNginxServer() {
        return isNginxServer;
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    public Machine getAppStoreMachine() {
        return appStoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }
}
