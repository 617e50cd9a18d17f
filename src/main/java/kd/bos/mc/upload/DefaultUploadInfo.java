/*
 * Fills an UploadInfo for one cluster from the upload and nginx settings, then resolves the
 * machines and paths of that cluster's environment in initMachine.
 */
package kd.bos.mc.upload;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

/**
 * 默认的补丁上传信息实现
 */
public class DefaultUploadInfo extends UploadInfo {
    public DefaultUploadInfo(long clusterId) {
        // Without a URL, the empty string from StringUtils.getEmpty is used.
        this(StringUtils.getEmpty(), clusterId);
    }

    public DefaultUploadInfo(String url, long clusterId) {
        super(clusterId, url);
        this.url = url;
        //补丁仓库路径
        this.patchWarehousePath = UploadUtils.getPatchWarehousePath();
        //补丁仓库路径url
        this.patchWarehouseUrl = UploadUtils.getPatchWarehouseUrl();
        //灰度补丁路径
        this.grayWarehousePath = UploadUtils.getGrayPatchWarehousePath();
        //灰度补丁路径URL
        this.grayWarehouseUrl = UploadUtils.getGrayPatchWarehouseUrl();
        //是否windows
        this.isWindows = this.patchWarehousePath.startsWith("file://");
        // nginx服务器地址
        this.nginxServer = NginxUtils.getNginxServer(clusterId);
        //服务器根目录
        this.serverRootPath = NginxUtils.getNGServerRootPath(clusterId);
        //是否部署nginx
        this.isNginxServer = NginxUtils.isDeployNginxServer(clusterId);
        initMachine();
    }


    /**
     * Final because the constructor calls it, so a subclass cannot replace what runs during
     * construction. With nginx deployed, the patch, appstore and static resource machines stay
     * unassigned; the appstore path, its URL and the static resource path are set in both cases.
     */
    @Override
    public final void initMachine() {
        Environment machines = EnvironmentService.getEnvironmentMachine(getClusterId(),isNginxServer);
        if(!isNginxServer) {
            //升级机
            this.patchMachine = UploadUtils.getPatchWarehouseMachine();
            //文件机器
            this.appStoreMachine = machines.getAppstore_machine();
            //静态资源机器
            rsMachine = machines.getStatic_rs_machine();
        }
        //APP路径
        this.appstorePath = CommonUtils.getDirPath(machines.getAppstore_machine_path());
        appStoreUrl = machines.getAppstore_machine_url();
        //静态资源路径
        this.rsPath = CommonUtils.getDirPath(machines.getStatic_rs_machine_path());
    }

}
