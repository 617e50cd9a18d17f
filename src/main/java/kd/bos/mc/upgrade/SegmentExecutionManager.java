/*
 * Decides which upgrade steps run for one patch by combining four things: per-step switches in
 * executionMap, what the patch contains, the upgrade parameters and environment flags, and the
 * lock state in the current MainUpgradeContext. Every check re-reads these sources when called,
 * and hot swap and both restart checks also require the app store check to pass. Only the
 * configuration check ignores the lock.
 */
package kd.bos.mc.upgrade;

import java.util.Map;

import kd.bos.mc.configuration.ConfigurationUpdateHelper;
import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.mode.Environment;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class SegmentExecutionManager {

    private final Map<String, String> executionMap ;

    private final PatchInfo patchInfo;

    private final Environment environment;

    private final UpgradeParam upgradeParam;

    public SegmentExecutionManager(Environment environment, PatchInfo patchInfo, Map<String, String> executionMap, UpgradeParam upgradeParam) {
        this.patchInfo = patchInfo;
        this.environment = environment;
        this.upgradeParam = upgradeParam;
        this.executionMap = executionMap;
    }

    
    /**
     * 是否执行应用更新
     * @return boolean true执行应用更新，否则不执行
     */
    boolean isExecAppStoreUpdate() {
    	// Needs the "mc.upgrade.appstore" switch on and at least one jar in the patch.
    	boolean sysIsUpgradeAppstore = needToExecute(executionMap.get("mc.upgrade.appstore"));
    	return sysIsUpgradeAppstore && CollectionUtils.isNotEmpty(patchInfo.getJarZips()) && upgradeLock();
    }

    /**
     * 是否执行热插拔
     * @return boolean true执行热插拔更新，否则不执行
     */
    boolean isExecJarHotSwap() {
        if (!isExecAppStoreUpdate()) {
            return false;
        }

        // Patches whose isv equals this fixed vendor value never get a hot swap.
        if("kingdee".equals(patchInfo.getIsv())) {
            return false;
        }
        boolean sysIsUpgradeJarHotSwap = needToExecute(executionMap.get("mc.upgrade.jarhotswap"));
        // Both http and https URLs pass this check. A null URL throws NullPointerException here,
        // but only once the switches before it are on.
        boolean isValidAppStoreUrl = environment.getAppstore_machine_url().startsWith("http");
		return sysIsUpgradeJarHotSwap  && isValidAppStoreUrl && upgradeLock();
    }


    /**
     * 是否执行静态资源升级
     * @return boolean true执行静态资源更新，否则不执行
     */
    boolean isExecStaticResourceUpdate(){
    	boolean sysIsUpgradeStaticResource = needToExecute(executionMap.get("mc.upgrade.staticresource"));
    	return sysIsUpgradeStaticResource && MapUtils.isNotEmpty(patchInfo.getStaticRs()) && upgradeLock();
    }

    /**
     * 是否执行配置文件的更新。
     * 当前升级包必须要由有配置项更新
     * @return boolean true执行配置文件的更新，否则不执行
     */
    boolean isExecConfigurationUpdate() {
        Map<String, Configuration> configurations = patchInfo.getConfigurations();
        // Requires at least one configuration item, and ConfigurationUpdateHelper must also report
        // that an update is needed.
        return configurations != null && !configurations.isEmpty() && ConfigurationUpdateHelper.needUpgrade(configurations);
    }

    /**
     * 是否执行环境重启
     * @param useMonitorRestart 是否使用平台集成监控 restart
     * @return boolean true 执行环境重启，否则不执行
     */
    boolean isExecEnvRestart(boolean useMonitorRestart) {
        boolean sysIsUpgradeClusterRestart = needToExecute(executionMap.get("mc.upgrade.clusterrestart"));
		// Restart and restart tip exclude each other. With the clusterrestart switch on, restart
		// requested and app store update running, getIsusekdcloud true or useMonitorRestart true
		// leads to a real restart; both false, and no API call, leads to a prompt only.
		return sysIsUpgradeClusterRestart && upgradeParam.isRestartEnv() &&
				(environment.getIsusekdcloud() || useMonitorRestart) &&
				isExecAppStoreUpdate() && upgradeLock();
    }

    /**
     * 是否在应用更新完成之后给予提示手动重启
     * @param useMonitorRestart 是否使用平台集成监控 restart
     * @return boolean true 手动重启
     */
    boolean isExecTipRestart(boolean useMonitorRestart){
        boolean sysIsUpgradeClusterRestart = needToExecute(executionMap.get("mc.upgrade.clusterrestart"));
        return sysIsUpgradeClusterRestart  && upgradeParam.isRestartEnv()
                && !environment.getIsusekdcloud()
                && !useMonitorRestart
                && isExecAppStoreUpdate()
                && !upgradeParam.isFromApi()
                && upgradeLock();
    }

    /**
     * 当前是否执行元数据的更新
     * @return boolean true 执行元数据的更新，否则不执行
     */
    boolean isExecMetaSchemaUpdate(){
    	UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        // META or ALL runs this step, but only when UpgradeUtil reports split data center update.
        // isExecStandardDataCenterUpdate covers the non-split case for any model.
        return execDataCenterUpdate()&&
                (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.META)
                && UpgradeUtil.isSplitDCUpdate(environment.getId())
                && upgradeLock();
    }

    /**
     * 当前是否执行预置数据的更新
     * @return boolean true 执行预置数据的更新，否则不执行
     */
    boolean isExecPreInsDataUpdate(){
    	UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        // The pre-installed data step mirrors the metadata step, keyed on PRE_INS_DATA instead of
        // META.
        return execDataCenterUpdate()
                && (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.PRE_INS_DATA)
                && UpgradeUtil.isSplitDCUpdate(environment.getId())
                && upgradeLock();
    }


    /**
     * 是否执行不拆分的数据中心更新
     * @return boolean true 执行数据中心更新，否则不执行
     */
    boolean isExecStandardDataCenterUpdate() {
        return execDataCenterUpdate()
                && !UpgradeUtil.isSplitDCUpdate(environment.getId())
                && upgradeLock();
    }
    /**
     * 元数据更新完成之后是否调用重建元数据的接口
     * @return boolean true 调用重建接口，否则不调用
     */
    boolean isCallAfterDataCenterUpdateApi(){
    	boolean isRebuildMeta = needToExecute(executionMap.get("mc.upgrade.metadata"));
		
        // isRebuildMeta is one of the alternatives here, so the result depends on the metadata
        // switch, the rebuild-disable setting, the model not being PRE_INS_DATA, and the lock.
        boolean isRebuildStep = isExecMetaSchemaUpdate()|| isExecStandardDataCenterUpdate() || isRebuildMeta;
        return isRebuildStep && isRebuildMeta && !UpgradeUtil.isDisableRebuild(environment.getId()) && upgradeParam.getUpgradeModel() != UpgradeModel.PRE_INS_DATA 
        && upgradeLock();
    }

    /**
     * 当前是否执行数据中心的更新
     * @return boolean true 执行数据中心的更新，否则不执行
     */
    private boolean execDataCenterUpdate() {
        boolean sysIsUpgradeDatacenter = needToExecute(executionMap.get("mc.upgrade.datacenter"));
        // Both data center steps need the "mc.upgrade.datacenter" switch and a non-empty dm list.
        return sysIsUpgradeDatacenter && CollectionUtils.isNotEmpty(patchInfo.getDms());
    }

    /**
     * A missing switch counts as on; only "false" in any letter case turns it off. For example,
     * null gives true, "FALSE" gives false, and "no" gives true.
     */
    private static boolean needToExecute(String upgradeConf){
        return upgradeConf == null || !upgradeConf.equalsIgnoreCase("false");
    }

    /**
     * True while the current upgrade status is not unlocked. Once it unlocks, every lock-gated
     * check above returns false.
     */
    private static boolean upgradeLock() {
        return !MainUpgradeContext.get().upgradeStatus().isUnlock();
    }
}
