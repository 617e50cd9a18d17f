/*
 * Applies the configuration packs carried by the patch. configure filters the patch's
 * configurations into packs and groups them into ordered segments with the environment's
 * PackComparator. For each pack it loads the pack, reads the SQL scripts from its config XML and
 * runs them through sqlScriptUpdate. The CONFIGURE_UPDATE sub-step is reported as RUNNING at the
 * start and as SUCCESS or FAILURE at each exit, each time with the milliseconds elapsed since
 * configure began. preProcess runs initLog before configure.
 */
package kd.bos.mc.upgrade.configuration;

import java.util.List;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.configuration.ConfigFileReader;
import kd.bos.mc.configuration.ConfigPackLoader;
import kd.bos.mc.configuration.ConfigurationUpdateHelper;
import kd.bos.mc.configuration.SQLScriptExecutor;
import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.configuration.pojo.SQLScript;
import kd.bos.mc.mode.ConfigPack;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.PackComparator;
import kd.bos.mc.upgrade.PackComparatorFactory;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.version.SQLScriptRecordService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class DefaultConfigurationUpdateService extends AbstractConfigurationUpdateService {
    private static final Logger logger = LoggerBuilder.getLogger(DefaultConfigurationUpdateService.class);

    @Override
    public String name() {
        return "ConfigureUpdateService";
    }

    /**
     * 配置更新
     *
     * @return 配置更新是否成功
     */
    @Override
    protected boolean configure() {
        final long start = TimeServiceHelper.getTimeStamp();
        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
        segmentDetails.setProcess(1);
        //更新子环节升级状态
        UpgradeSteps.updateStep(upgradeStatus, ChildStep.CONFIGURE_UPDATE, SegmentStatusEnum.RUNNING, TimeServiceHelper.getTimeStamp() - start);
        Map<String, Configuration> configurations = patchInfo.getConfigurations();
        // A patch without configurations counts as success, not failure, and the sub-step is still
        // closed as SUCCESS.
        if (configurations == null || configurations.isEmpty()) {
            upgradeLogger().warn("configurations is null.");
            //更新子环节升级状态
            UpgradeSteps.updateStep(upgradeStatus, ChildStep.CONFIGURE_UPDATE, SegmentStatusEnum.SUCCESS, TimeServiceHelper.getTimeStamp() - start);
            return true;
        }

        List<ConfigPack> configPacks = ConfigurationUpdateHelper.filterConfigPack(configurations);
        // An empty pack list only warns; processing continues with the empty list.
        if (configPacks.isEmpty()) {
            upgradeLogger().warn("There are no configuration packages that need to be upgraded.");
        }

        PackComparator<ConfigPack> comparator = PackComparatorFactory.comparator(environment.getId());
        List<List<ConfigPack>> packSegments = comparator.oderDcDms(configPacks);
        // try-with-resources closes the loader after all segments, including on failure. Any
        // exception from loading, reading or running a script stops all remaining packs and
        // segments, marks the sub-step FAILURE and returns false instead of throwing, so execute
        // still runs postProcess.
        try (ConfigPackLoader configPackLoader = new ConfigPackLoader(upgradeLogger())) {
            // Segments run in the comparator's order, and packs inside a segment run one after
            // another. With 2 segments, for example, the log goes from "begin segment 1/2" to "end
            // segment 2/2".
            for (int i = 0; i < packSegments.size(); i++) {
                upgradeLogger().info(String.format("begin segment %s/%s", i + 1, packSegments.size()));
                for (ConfigPack configPack : packSegments.get(i)) {
                    configPackLoader.loadConfigPack(configPack);
                    ConfigFileReader configFileReader = new ConfigFileReader(configPack.getConfigXmlFile());
                    List<SQLScript> sqlScripts = configFileReader.getSQLScripts();
                    sqlScriptUpdate(sqlScripts);
                }
                upgradeLogger().info(String.format("end segment %s/%s", i + 1, packSegments.size()));
            }
        } catch (Exception e) {
            upgradeLogger().error("configuration update failure." + ExceptionUtils.getExceptionStackTraceMessage(e));
            //更新子环节升级状态
            UpgradeSteps.updateStep(upgradeStatus, ChildStep.CONFIGURE_UPDATE, SegmentStatusEnum.FAILURE, TimeServiceHelper.getTimeStamp() - start);
            return false;
        }
        //更新子环节升级状态
        UpgradeSteps.updateStep(upgradeStatus, ChildStep.CONFIGURE_UPDATE, SegmentStatusEnum.SUCCESS, TimeServiceHelper.getTimeStamp() - start);
        return true;
    }

    /**
     * Runs one pack's scripts in list order and skips any name already recorded by
     * SQLScriptRecordService, so a later run resumes at the script that failed. The counter
     * advances before the skip check: with 3 scripts where the second was recorded earlier, the
     * log shows (1/3), (2/3) skipped, then (3/3).
     */
    private void sqlScriptUpdate(List<SQLScript> sqlScripts) throws Exception {
        SQLScriptExecutor sqlScriptExecutor = new SQLScriptExecutor(upgradeLogger());
        int index = 1;
        int total = sqlScripts.size();
        for (SQLScript sqlScript : sqlScripts) {
            upgradeLogger().info(String.format("(%s/%s)即将执行脚本%s", index, total, sqlScript.getName()));
            index++;
            if (SQLScriptRecordService.existScript(sqlScript.getName())) {
                upgradeLogger().info(String.format("脚本%s已执行，不再重复执行。", sqlScript.getName()));
                continue;
            }
            sqlScriptExecutor.deploySingleSql(sqlScript);
            // The record is written only after deploySingleSql returns. If it throws, the
            // exception propagates with no record made, so that script is attempted again next
            // time.
            SQLScriptRecordService.writeScriptRecord(sqlScript.getName());
        }
    }

    @Override
    public void preProcess() {
        initLog();
    }
}
