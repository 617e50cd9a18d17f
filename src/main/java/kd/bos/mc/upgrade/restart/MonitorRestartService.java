/*
 * Restarts, through the monitor service, the app instances affected by an upgrade and waits until
 * they are back. preProcess refuses to continue when the monitor belongs to a different cluster
 * than the one being upgraded. The sender asks the monitor which apps need a restart for the
 * updated item names, snapshots their instances into restartedInstances and requests a rolling
 * restart. The checker polls until every snapshotted app has at least as many instances, all
 * started after every old one, then confirms the environment is online. The checker reads the
 * sender's snapshot, so the sender must run first.
 */
package kd.bos.mc.upgrade.restart;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.monitor.InstanceInfo;
import kd.bos.mc.monitor.InstanceInfoDto;
import kd.bos.mc.monitor.MonitorRestartHelper;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.util.CollectionUtils;

import org.slf4j.Logger;

public class MonitorRestartService extends CallAndWaitRestartService {

    private static final Logger logger = LoggerBuilder.getLogger(MonitorRestartService.class);

    private final MonitorRestartHelper helper;
    private final MonitorRestartCommandSender sender = new MonitorRestartCommandSender();
    private final MonitorRestartStatusChecker checker = new MonitorRestartStatusChecker();
    /**
     * Written by the sender before the restart and read by the checker; it stays null if sending
     * fails before the snapshot is taken.
     */
    private Map<String, List<InstanceInfo>> restartedInstances;


    public MonitorRestartService() {
        super();
        // Replaces the inherited checker with one bound to this environment's id, the target and
        // the upgrade log, all read after the superclass constructor has run.
        envChecker = new EnvironmentChecker(environment.getId(), target, upgradeLogger);
        helper = new MonitorRestartHelper(environment.getMonitor());
    }

    @Override
    public String name() {
        return "MonitorRestartService";
    }

    @Override
    public void preProcess() {
        initLog();
        // A cluster mismatch throws here, before any restart command is sent.
        if (!helper.isCurrentCluster(environment.getEnvNumber())) {
            String message = String.format(ResManager.loadKDString("当前升级集群与配置monitor关联集群不一致，当前升级集群:%1$s, monitor对应集群:%2$s",
                    "MonitorRestartService_0", "bos-mc-upgrade"), environment.getEnvNumber(), helper.getClusterName());
            upgradeLogger.error(message);
            throw new UpdateException(message);
        }
    }

    @Override
    protected RestartCommandSender sender() {
        return sender;
    }

    @Override
    protected RestartStatusChecker checker() {
        return checker;
    }

    /**
     * Builds one line per app, each preceded by a line separator, listing its instance ids joined
     * by commas; used both for the snapshot and for the current state on failure.
     */
    private String groupRestartedInstances(Map<String, List<InstanceInfo>> instances) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<InstanceInfo>> entry : instances.entrySet()) {
            builder.append(SystemParam.getLineSeparator())
                    .append(ResManager.loadKDString("应用: ", "MonitorRestartService_2", "bos-mc-upgrade"))
                    .append(entry.getKey())
                    .append(ResManager.loadKDString(", 实例：", "MonitorRestartService_3", "bos-mc-upgrade"))
                    .append(entry.getValue().stream().map(InstanceInfo::getInstanceId).collect(Collectors.joining(",")));
        }

        return builder.toString();
    }

    private class MonitorRestartCommandSender extends RestartCommandSender {

        private MonitorRestartCommandSender() {
            super();
        }

        @Override
        public String id() {
            return "MonitorRestartCommandSender";
        }

        @Override
        public String name() {
            return ResManager.loadKDString("发送实例重启请求", "MonitorRestartService_4", "bos-mc-upgrade");
        }

        @Override
        boolean sendRestartCommand() throws Exception {
            // Any exception while selecting apps or restarting is logged and turned into false
            // instead of being propagated.
            boolean res = true;
            try {
                upgradeLogger.info(ResManager.loadKDString("获取需要重启的实例信息", "MonitorRestartService_5", "bos-mc-upgrade"));
                Set<String> appNames = getInstanceForRestart();
                // The snapshot is taken before scrollRestart, so it records pre-restart start
                // timestamps, which checkStartTime later compares against; it is wrapped
                // unmodifiable.
                restartedInstances = Collections.unmodifiableMap(helper.fetchAppInstances(appNames));
                upgradeLogger.info(String.format(ResManager.loadKDString("需要重启应用:%s", "MonitorRestartService_6", "bos-mc-upgrade"), String.join(",", appNames)));
                // With no matching app, nothing is restarted and the method still reports success.
                if (CollectionUtils.isEmpty(appNames)) {
                    upgradeLogger.warn(ResManager.loadKDString("未检测到需要重启的实例信息。", "MonitorRestartService_7", "bos-mc-upgrade"));
                } else {
                    upgradeLogger.info(String.format(ResManager.loadKDString("准备重启服务，%s", "MonitorRestartService_8", "bos-mc-upgrade"),
                            groupRestartedInstances(restartedInstances)));
                    helper.scrollRestart(appNames);
                    upgradeLogger.info(ResManager.loadKDString("重启请求发送完成", "MonitorRestartService_9", "bos-mc-upgrade"));
                }
            } catch (Exception e) {
                res = false;
                upgradeLogger.error(String.format(ResManager.loadKDString("发送重启请求异常，%s", "MonitorRestartService_10", "bos-mc-upgrade"), e.getMessage()));
                logger.error("sendRestartCommand error.", e);
            }
            return res;
        }

        /**
         * An app is chosen when any of its instance records needs a restart for the updated names;
         * the set collapses duplicates across instances.
         */
        private Set<String> getInstanceForRestart() throws Exception {
            Set<String> jarNames = updateItemNames();
            List<InstanceInfoDto> instanceDtos = helper.fetchInstanceInfo();
            Set<String> appNames = new HashSet<>();
            for (InstanceInfoDto infoDto : instanceDtos) {
                if (infoDto.needRestart(jarNames)) {
                    appNames.add(infoDto.getAppName());
                }
            }
            return appNames;
        }


    }

    private class MonitorRestartStatusChecker extends RestartStatusChecker {

        private MonitorRestartStatusChecker() {
            super();
        }

        @Override
        public String id() {
            return "MonitorRestartStatusChecker";
        }

        @Override
        public String name() {
            return ResManager.loadKDString("检查实例启动状态", "MonitorRestartService_11", "bos-mc-upgrade");
        }

        @Override
        boolean checkStatus() throws Exception {
            boolean result = false;
            // An empty snapshot means nothing was restarted, so the check succeeds without
            // polling.
            if (restartedInstances.isEmpty()) {
                logger.warn("未进行实例重启，不执行状态检测");
                return true;
            }
            upgradeLogger.info(ResManager.loadKDString("服务状态检查将在30秒后开始。", "MonitorRestartService_12", "bos-mc-upgrade"));
            // A fixed initial wait, separate from the monitor's retry interval.
            Thread.sleep(30 * 1000);
            upgradeLogger.info(String.format(ResManager.loadKDString("准备检查应用%s服务状态", "MonitorRestartService_13", "bos-mc-upgrade"),
                    String.join(",", restartedInstances.keySet())));

            for (int i = 0; i < retryTimes(); i++) {
                // Checked before every attempt, so an unlocked upgrade status aborts polling with
                // an exception.
                if (ctx.upgradeStatus().isUnlock()) {
                    throw new UpdateException(ResManager.loadKDString("升级终止，任务已被终止。", "EnvironmentChecker_6", "bos-mc-upgrade"));
                }
                upgradeLogger.info(String.format(ResManager.loadKDString("第%d次尝试获取服务启动状态", "MonitorRestartService_15", "bos-mc-upgrade"), i + 1));
                result = tryCheckStatus();
                if (result) {
                    break;
                }
                // A sleep follows every failed attempt, including the last: 5 retries at 10
                // seconds wait up to 30 + 50 = 80 seconds before onFailure.
                Thread.sleep(helper.getRetryInterval() * 1000L);
            }
            if (!result) {
                upgradeLogger.error(ResManager.loadKDString("检查实例启动状态失败", "MonitorRestartService_16", "bos-mc-upgrade"));

                onFailure();
            } else {
                upgradeLogger.info(ResManager.loadKDString("实例启动成功，准备确认苍穹服务状态", "MonitorRestartService_17", "bos-mc-upgrade"));
                result = envChecker.checkOnline(30);
            }
            return result;
        }

        /**
         * Example for app a with old start times 100 and 120: current 150, 160, 170 passes; a
         * single instance at 150 fails on count; 110 and 200 fail because 110 <= 120. Any
         * exception yields false.
         */
        private boolean tryCheckStatus() {
            boolean result;
            try {
                Map<String, List<InstanceInfo>> current = helper.fetchAppInstances(restartedInstances.keySet());
                // An empty response fails at once, since the snapshot is known to be non-empty
                // here.
                result = !current.isEmpty();
                for (Map.Entry<String, List<InstanceInfo>> entry : restartedInstances.entrySet()) {
                    List<InstanceInfo> currInstances = current.get(entry.getKey());
                    if (currInstances == null || currInstances.isEmpty()) {
                        result = false;
                        break;
                    } else if (currInstances.size() >= entry.getValue().size()) {
                        if (!checkStartTime(currInstances, entry.getValue())) {
                            result = false;
                            break;
                        }
                    } else {
                        // Too few instances sets false without breaking, so the remaining apps are
                        // still visited but cannot restore true.
                        result = false;
                    }
                }
            } catch (Exception e) {
                logger.error("try check status error", e);
                result = false;
            }
            return result;
        }

        /**
         * Every current instance must have started strictly after every old instance; each pair is
         * compared.
         */
        private boolean checkStartTime(List<InstanceInfo> current, List<InstanceInfo> old) {
            for (InstanceInfo currentInfo : current) {
                long startTimestamp = currentInfo.getStartTimestamp();
                for (InstanceInfo oldInfo : old) {
                    if (startTimestamp <= oldInfo.getStartTimestamp()) {
                        return false;
                    }
                }
            }

            return true;
        }

        private int retryTimes() {
            return helper.getRetryTimes();
        }

        /**
         * Applies the same count and start-time rules as tryCheckStatus to name the apps still
         * pending; its exceptions are only logged, so checkStatus still returns false.
         */
        private void onFailure() {
            try {
                Map<String, List<InstanceInfo>> current = helper.fetchAppInstances(restartedInstances.keySet());
                upgradeLogger.error(String.format(ResManager.loadKDString("当前实例状态%s", "MonitorRestartService_18", "bos-mc-upgrade"),
                        groupRestartedInstances(current)));
                StringBuilder builder = new StringBuilder(ResManager.loadKDString("应用：", "MonitorRestartService_19", "bos-mc-upgrade"));
                // The label length shows whether any app was appended, so the trailing comma is
                // removed only in that case.
                int labelLength = builder.length();
                for (Map.Entry<String, List<InstanceInfo>> entry : restartedInstances.entrySet()) {

                    if (current.get(entry.getKey()) == null || current.get(entry.getKey()).size() < entry.getValue().size()
                            || !checkStartTime(current.get(entry.getKey()), entry.getValue())) {
                        builder.append(entry.getKey()).append(",");
                    }
                }
                if (builder.length() > labelLength) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append(ResManager.loadKDString("未完成启动", "MonitorRestartService_20", "bos-mc-upgrade"));
                upgradeLogger.error(builder.toString());
            } catch (Exception e) {
                logger.error("get instance info error.", e);
                upgradeLogger.error(String.format(ResManager.loadKDString("获取实例信息异常, %s", "MonitorRestartService_21", "bos-mc-upgrade"), e.getMessage()));
            }

        }

    }
}
