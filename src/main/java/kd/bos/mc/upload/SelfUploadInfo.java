package kd.bos.mc.upload;

import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.NginxUtils;

public class SelfUploadInfo extends UploadInfo {

    private SelfParamsHelper utils = SelfParamsHelper.getInstance();

    public SelfUploadInfo(String url) {
        super(Constants.MC_SELF_ENV_ID, url);
        patchWarehousePath = utils.getPatchWarehousePath();
        patchWarehouseUrl = utils.getPatchWarehouseUrl();
        isWindows = this.patchWarehousePath.startsWith("file://");
        nginxServer = NginxUtils.getMCNginxServer();
        serverRootPath = NginxUtils.getMCNGServerRootPath();
        // isNginxServer must be set before initMachine, which reads it to decide whether machine
        // entries are loaded.
        isNginxServer = NginxUtils.isDeployMCNginxServer();
        initMachine();
    }

    @Override
    public final void initMachine() {
        // Machine entries are loaded only without an Nginx deployment. Paths are always loaded,
        // and appStoreUrl is always cleared.
        if (!this.isNginxServer) {
            patchMachine = utils.getPatchWarehouse();
            appStoreMachine = utils.getAppStore();
            rsMachine = utils.getStaticMachine();
        }
        appstorePath = utils.getAppstorePath();
        appStoreUrl = null;
        rsPath = utils.getStaticResourcePath();
    }
}
