/*
 * Collects the settings one patch upload needs: the warehouse path, URL and machine id from the MC
 * self configuration, gray-patch variants of path and URL, the cluster's nginx server and root
 * path, and the derived server type. All of this runs in the constructor through initialize, which
 * throws IllegalArgumentException when a required setting is blank. The setters change single
 * fields without re-deriving others, so for example setGrayPatch does not move the path or URL
 * into the grayPatch subfolder.
 */
package kd.bos.mc.upload.assist;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.Tools;

/**
 * 補丁文件上传-上下文信息
 *
 */
public class UploadContext {

    /**
     * 服务实例ID
     */
    private long clusterId;

    /**
     * 是否是灰度补丁
     */
    private boolean isGrayPatch;

    /**
     * 补丁仓库URL
     */
    private String patchWarehouseUrl;

    /**
     * 补丁仓库路径
     */
    private String patchWarehousePath;

    /**
     * 补丁仓库机器 - Linux使用
     */
    private Machine patchWarehouseMachine;

    /**
     * OpenResty服务器
     */
    private String nginxServer;

    /**
     * 服务根路径
     */
    private String serverRootPath;

    /**
     * 服务器类型
     */
    private Server serverType;

    /**
     * 构造函数
     *
     * @param clusterId   clusterId
     * @param isGrayPatch isGrayPatch
     */
    public UploadContext(long clusterId, boolean isGrayPatch) {
        this.clusterId = clusterId;
        this.isGrayPatch = isGrayPatch;

        // clusterId must be assigned first, because initialize reads the field for the nginx
        // lookups.
        initialize(isGrayPatch);
    }

    public long getClusterId() {
        return clusterId;
    }

    /**
     * Only the id changes; nginxServer, serverRootPath and serverType still belong to the cluster
     * given at construction, while ReleaseService derives the temp directory from the new id.
     */
    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public boolean isGrayPatch() {
        return isGrayPatch;
    }

    public void setGrayPatch(boolean isGrayPatch) {
        this.isGrayPatch = isGrayPatch;
    }

    public String getPatchWarehouseUrl() {
        return patchWarehouseUrl;
    }

    public void setPatchWarehouseUrl(String patchWarehouseUrl) {
        this.patchWarehouseUrl = patchWarehouseUrl;
    }

    public String getPatchWarehousePath() {
        return patchWarehousePath;
    }

    public void setPatchWarehousePath(String patchWarehousePath) {
        this.patchWarehousePath = patchWarehousePath;
    }

    public Machine getPatchWarehouseMachine() {
        return patchWarehouseMachine;
    }

    public void setPatchWarehouseMachine(Machine patchWarehouseMachine) {
        this.patchWarehouseMachine = patchWarehouseMachine;
    }

    public String getNginxServer() {
        return nginxServer;
    }

    public void setNginxServer(String nginxServer) {
        this.nginxServer = nginxServer;
    }

    public Server getServerType() {
        return serverType;
    }

    public void setServerType(Server serverType) {
        this.serverType = serverType;
    }

    public String getServerRootPath() {
        return serverRootPath;
    }

    private void initialize(boolean isGrayPatch) {
        // One lookup fetches all three keys; the machine id is used only when the server turns out
        // to be Linux.
        JSONObject selfConfig = SelfConfService.getMcSelfConf(new String[]{"patchwarehousepath", "patchwarehouseurl", "patchwarehousemachine"});

        // 补丁仓库路径
        String path = selfConfig.getString("patchwarehousepath");
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库路径未配置。", "UploadContext_0", "bos-mc-upgrade", new Object[0]));
        }
        // For a gray patch the subfolder is appended with the platform separator, e.g. path a plus
        // separator plus grayPatch, before Tools.getPathString processes it.
        this.patchWarehousePath = Tools.getPathString(String.format("%s%s", path, isGrayPatch ? File.separator + "grayPatch" : ""));

        // 补丁仓库URL
        String url = selfConfig.getString("patchwarehouseurl");
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库URL未配置。", "UploadContext_1", "bos-mc-upgrade", new Object[0]));
        }
        this.patchWarehouseUrl = getPatchWarehouseUrl(isGrayPatch, url);

        this.nginxServer = NginxUtils.getNginxServer(clusterId);

        this.serverRootPath = NginxUtils.getNGServerRootPath(clusterId);

        // Must run after both patchWarehousePath and nginxServer are set, since getServer reads
        // them.
        this.serverType = getServer();

        if (Server.LINUX.equals(this.serverType)) {
            String machineId = selfConfig.getString("patchwarehousemachine");
            if (StringUtils.isBlank(machineId)) {
                throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库机器信息未配置。", "UploadContext_2", "bos-mc-upgrade", new Object[0]));
            }
            // A non-numeric machine id makes Long.parseLong throw NumberFormatException instead of
            // the localized message.
            this.patchWarehouseMachine = MachineService.getMachineById(Long.parseLong(machineId));
        } else {
            this.patchWarehouseMachine = null;
        }
    }

    /**
     * Non-gray URLs come back unchanged; gray URLs always end in grayPatch/, so "a/b" and "a/b/"
     * both become "a/b/grayPatch/".
     */
    private String getPatchWarehouseUrl(boolean isGrayPatch, String url) {
        if (!isGrayPatch) {
            return url;
        }

        if (url.endsWith("/")) {
            return url + "grayPatch/";
        } else {
            return url + "/grayPatch/";
        }
    }

    /**
     * 判断服务器类型：Windows、Linux、OpenResty
     * <p>
     * Windows:  补丁仓库路径以file://开头时
     * OpenResty: 配置了Nginx服务器时
     * 其余为Linux
     *
     * @return Server
     */
    private Server getServer() {
        if (this.patchWarehousePath.startsWith("file://")) {
            return Server.WINDOWS;
        } else if (StringUtils.isNotBlank(this.nginxServer)) {
            return Server.OPENRESTY;
        } else {
            return Server.LINUX;
        }
    }
}
