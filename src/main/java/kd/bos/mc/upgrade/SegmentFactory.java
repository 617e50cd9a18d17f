/*
 * Builds the service object for each upgrade step, taking the environment from the
 * MainUpgradeContext given at construction. Each call returns a new instance. Only appStoreUpdate
 * records the current process code, and the two data center split methods change the passed
 * parameter object before wrapping it.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.afterdc.AfterDCUpdateService;
import kd.bos.mc.upgrade.afterdc.RebuildMetaDataService;
import kd.bos.mc.upgrade.appstore.AppStoreUpdate;
import kd.bos.mc.upgrade.appstore.LinuxAppStoreUpdate;
import kd.bos.mc.upgrade.appstore.OpenRestyAppStoreUpdate;
import kd.bos.mc.upgrade.appstore.WindowsAppstoreUpdate;
import kd.bos.mc.upgrade.configuration.ConfigurationUpdateService;
import kd.bos.mc.upgrade.configuration.DefaultConfigurationUpdateService;
import kd.bos.mc.upgrade.datacenter.DataCenterService;
import kd.bos.mc.upgrade.datacenter.DataCenterUpdateService;
import kd.bos.mc.upgrade.datacenter.MetaAndSchemaUpdateService;
import kd.bos.mc.upgrade.datacenter.PreInsDataUpdateService;
import kd.bos.mc.upgrade.hotswap.HotSwapService;
import kd.bos.mc.upgrade.hotswap.JarHotSwapService;
import kd.bos.mc.upgrade.restart.CallAndWaitRestartService;
import kd.bos.mc.upgrade.restart.KDCloudRestartService;
import kd.bos.mc.upgrade.restart.MonitorRestartService;
import kd.bos.mc.upgrade.restart.PromptRestartService;
import kd.bos.mc.upgrade.staticrs.StaticResourseService;
import kd.bos.mc.upgrade.staticrs.StaticRsService;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.Tools;

public class SegmentFactory {
	
	private final Environment environment;
	
	private final MainUpgradeContext ctx ;
	
	public SegmentFactory(MainUpgradeContext context) {
		this.ctx = context;
		this.environment = context.environment();
	}
	
	public AppStoreUpdate appStoreUpdate() {
		// Marks the app store update as the running process before the uploader is chosen.
		ctx.upgradeStatus().setCurrentExecProcessCode(ProcessCode.APPSTORE_UPDATE);
		UploadInfo uploadInfo = UploadFactory.get(environment.getId());
		String path = environment.getAppstore_machine_path();

		AppStoreUpdate appStoreUpdate;
		// A Windows local path always wins. Otherwise an nginx upload server selects the OpenResty
		// uploader, and anything else selects the Linux uploader.
		if (Tools.isWindowsLoaclPath(path)) {
			appStoreUpdate = new WindowsAppstoreUpdate(uploadInfo);
		} else {
			if (uploadInfo.isNginxServer()) {
				appStoreUpdate = new OpenRestyAppStoreUpdate(uploadInfo);
			} else {
				appStoreUpdate = new LinuxAppStoreUpdate(uploadInfo);
			}
		}
		return appStoreUpdate;
	}

	public HotSwapService hotSwap() {
		return new JarHotSwapService();
	}

	public StaticResourseService staticRs(){
		return new StaticRsService();
	}

	public ConfigurationUpdateService configurationUpdate() {
		return new DefaultConfigurationUpdateService();
	}

	public CallAndWaitRestartService callAndWaitRestartService(boolean userMonitor) {
		// true selects the monitor-based restart; false selects KDCloudRestartService.
		return userMonitor ? new MonitorRestartService() : new KDCloudRestartService();
	}

	public PromptRestartService promptRestartService(){
		return new PromptRestartService();
	}

	public DataCenterService metaAndSchema(DCUpgradeParam dcUpgradeParam){
		// The caller's param object is changed in place, so a param reused for another step keeps
		// META unless it is reset.
		dcUpgradeParam.setUpgradeModel(UpgradeModel.META);
		return new MetaAndSchemaUpdateService(dcUpgradeParam);
	}

	public DataCenterService preInsData(DCUpgradeParam dcUpgradeParam){
		// Sets PRE_INS_DATA_XML, not the PRE_INS_DATA model that SegmentExecutionManager checks,
		// on the shared param object.
		dcUpgradeParam.setUpgradeModel(UpgradeModel.PRE_INS_DATA_XML);
		return new PreInsDataUpdateService(dcUpgradeParam);
	}

	/**
	 * Leaves the param's model unchanged, unlike the two split variants.
	 */
	public DataCenterService dcUpdate(DCUpgradeParam dcUpgradeParam){
		return new DataCenterUpdateService(dcUpgradeParam);
	}
	public AfterDCUpdateService afterDc(UpgradeParam upgradeParam){
		return new RebuildMetaDataService(upgradeParam);
	}
}
