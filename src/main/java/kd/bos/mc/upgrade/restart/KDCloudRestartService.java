/*
 * Restarts the cloud-platform apps affected by an upgrade, then waits until every app reports
 * running. The sender fetches the environment's app list and expands each app's BOSLIBS, BIZLIBS,
 * TRDLIBS and CUSLIBS settings into zip names, reading XML manifests from the app store where an
 * entry ends in ".xml". It selects each app whose zips include an updated item's name with ".zip"
 * removed. The checker polls the same app list until all apps report status "2", then leaves the
 * verdict to the environment online check. Both inner classes pass the operations map loaded once
 * per service instance.
 */
package kd.bos.mc.upgrade.restart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.upgrade.KdCloudOperationInfo;
import kd.bos.mc.upgrade.KdCloudOperationService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

public class KDCloudRestartService extends CallAndWaitRestartService {

    /**
     * Technical log used only for unreadable XML manifests; it is registered under the operation
     * service's class rather than this one.
     */
    private static final Logger logger = LoggerBuilder.getLogger(KdCloudOperationService.class);

    /**
     * A field initializer, so it runs after the superclass constructor and reads whatever
     * environment that constructor left; every platform call from the sender and the checker
     * receives this map.
     */
    private final Map<String, KdCloudOperationInfo> kdCloudOperations =
            KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(environment);

    private final RestartCommandSender sender = new KdCloudRestartSender();
    private final RestartStatusChecker checker = new PodStatusChecker();

    @Override
    protected RestartCommandSender sender() {
        return sender;
    }

    @Override
    protected RestartStatusChecker checker() {
        return checker;
    }

    @Override
    public String name() {
        return "KDCloudRestartService";
    }

    protected class KdCloudRestartSender extends RestartCommandSender {

        protected KdCloudRestartSender() {
            super();
        }

        @Override
        public String id() {
            return "KdCloudRestartSender";
        }

        @Override
        public String name() {
            return ResManager.loadKDString("金蝶云平台接口重启", "KDCloudRestartService_0", "bos-mc-upgrade");
        }

        @Override
        boolean sendRestartCommand() throws Exception {
            List<String> apps = getAppsForRestart();
            return KdCloudOperationService.getKdCloudOperationService().restartApps(kdCloudOperations, apps, upgradeLogger());
        }

        @Override
        public void preProcess() {
            initLog();
        }

        @Override
        public void postProcess() {
            super.postProcess();
            if (this.success()) {
                upgradeLogger.info(ResManager.loadKDString("往云平台发送环境重启命令成功。", "KDCloudRestartService_1", "bos-mc-upgrade"));
            } else {
                upgradeLogger.error(ResManager.loadKDString("往云平台发送环境重启命令异常，触发环境重启失败。",
                        "KDCloudRestartService_2", "bos-mc-upgrade"));
            }
        }

        /**
         * Example: updated item "bos-core.zip" becomes "bos-core"; an app whose BOSLIBS is
         * "bos-core,bos-web" matches and its name is added once. replaceAll removes every ".zip"
         * occurrence, not only a trailing one.
         */
        private List<String> getAppsForRestart() throws Exception {
            Set<String> jarNames = new HashSet<>(updateItems().size());
            for (Jar jar : updateItems()) {
                jarNames.add(jar.getName().replaceAll("\\.zip", ""));
            }
            List<String> appNames = new ArrayList<>();
            List<Map<String, String>> apps = KdCloudOperationService.getKdCloudOperationService().fetchEnvApps(kdCloudOperations, upgradeLogger());
            // One set is reused for all apps to hold the current app's zip names.
            Set<String> app_zips = new HashSet<>();

            for (Map<String, String> app : apps) {
                String appstore_url = app.get("appstoreUrl");
                String bosLibs = app.get("bosLibs");
                String bizLibs = app.get("bizLibs");
                String trdLibs = app.get("trdLibs");
                String cusLibs = app.get("cusLibs");
                // Clearing is required, otherwise zips of earlier apps would make later apps
                // match.
                app_zips.clear();

                Set<String> bos_zips = parseEnvStr("BOSLIBS", bosLibs, appstore_url);
                if (bos_zips != null) {
                    app_zips.addAll(bos_zips);
                }

                Set<String> biz_zips = parseEnvStr("BIZLIBS", bizLibs, appstore_url);
                if (biz_zips != null) {
                    app_zips.addAll(biz_zips);
                }

                Set<String> trd_zips = parseEnvStr("TRDLIBS", trdLibs, appstore_url);
                if (trd_zips != null) {
                    app_zips.addAll(trd_zips);
                }

                Set<String> cus_zips = parseEnvStr("CUSLIBS", cusLibs, appstore_url);
                if (cus_zips != null) {
                    app_zips.addAll(cus_zips);
                }

                // Stops at the first matching jar so each app entry adds its name at most once;
                // the flag carries the inner break out to the outer loop.
                if (!app_zips.isEmpty()) {
                    for (String jarName : jarNames) {
                        boolean flag = false;
                        for (String zipName : app_zips) {
                            if (jarName.equals(zipName)) {
                                appNames.add(app.get("name"));
                                flag = true;
                                break;
                            }
                        }
                        if (flag) break;
                    }
                }
            }
            return appNames;
        }

        /**
         * Returns null for an empty value or an unrecognised key, otherwise the zip names listed
         * directly or through manifests; callers skip null results.
         */
        private Set<String> parseEnvStr(String envKey, String envValue, String appStoreUrl) {
            if (StringUtils.isEmpty(envValue)) return null;

            // A trailing slash is enforced so the file name can be appended directly; appStoreUrl
            // is dereferenced here whenever the value is non-empty.
            if (!appStoreUrl.endsWith("/")) appStoreUrl += "/";

            String prefix;
            if (envKey.endsWith("BOSLIBS")) {
                prefix = "bos/";
            } else if (envKey.endsWith("BIZLIBS")) {
                prefix = "biz/";
            } else if (envKey.endsWith("TRDLIBS")) {
                prefix = "trd/";
            } else if (envKey.endsWith("CUSLIBS")) {
                prefix = "cus/";
            } else {
                return null;
            }

            Set<String> result = new HashSet<>();
            // Empty pieces, as in "a,,b", are skipped by the check below.
            String[] zips = envValue.split(",");
            for (String zipName : zips) {
                if (!StringUtils.isEmpty(zipName)) {
                    if (zipName.endsWith(".xml")) { //如果是xml文件，读取文件内容
                        // Two candidate locations joined by a comma, the store root and the
                        // library's prefix folder: base "S/" with "cfg.xml" under BOSLIBS gives
                        // "S/cfg.xml,S/bos/cfg.xml"; readXMLConf receives both.
                        String xmlUrls = appStoreUrl + zipName + "," + appStoreUrl + prefix + zipName;
                        Document doc = UpgradeUtil.readXMLConf(xmlUrls);
                        if (doc != null) {
                            Element root = doc.getRootElement();
                            List<Element> elements = root.elements();
                            // A root named "zips" lists zip elements directly; any other root is
                            // expected to hold a "zips" child.
                            if (root.getName().equals("zips")) {
                                for (Element e : elements) {
                                    String name = e.getName();
                                    String text = e.getText();
                                    // Only non-empty "zip" elements count; elements with other
                                    // names are ignored.
                                    if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                                        result.add(text);
                                    }
                                }
                            } else {
                                Element zipElement = root.element("zips");
                                Iterator it = zipElement.elementIterator();
                                while (it.hasNext()) {
                                    Element elm = (Element) it.next();
                                    String name = elm.getName();
                                    String text = elm.getText();
                                    if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
                                        result.add(text);
                                    }

                                }
                            }
                        } else {
                            logger.error(String.format("无法读取的XML(%s)", zipName));
                        }
                    } else {
                        // Plain entries are kept verbatim, without trimming, so " a" does not
                        // equal "a" in the match.
                        result.add(zipName);
                    }
                }
            }
            return result;
        }

    }

    protected class PodStatusChecker extends RestartStatusChecker {

        protected PodStatusChecker() {
            super();
        }

        @Override
        public String id() {
            return "PodStatusChecker";
        }

        @Override
        public String name() {
            return ResManager.loadKDString("检测服务启动状态", "KDCloudRestartService_3", "bos-mc-upgrade");
        }

        @Override
        boolean checkStatus() throws Exception {

            Long envId = environment.getId();
            Map<String, Integer> config = AdvanceConfigHelper.getRestartPodCheckConfig(envId);

            // Both settings must be present in the returned map, because unboxing a missing entry
            // throws.
            int retryTimes = config.get("mc.upgrade.restart.podcheck.retrytimes");
            int interval = config.get("mc.upgrade.restart.podcheck.interval");

            for (int i = 0; i < retryTimes; i++) {
                upgradeLogger.info("Env status checking: " + i);
                List<Map<String, String>> appsStatus = KdCloudOperationService.getKdCloudOperationService().fetchEnvApps(kdCloudOperations, upgradeLogger);
                // A missing or empty response counts as a failed attempt and falls through to the
                // retry step.
                if (appsStatus == null || appsStatus.isEmpty()) {
                    //未拿到状态
                } else {
                    int count = 0;
                    for (Map<String, String> appStatus : appsStatus) {
                        // Status "2" counts as started; every other app is logged with the status
                        // name looked up from its numeric status.
                        if ("2".equals(appStatus.get("status"))) {
                            count++;
                        } else {
                            upgradeLogger.info(String.format(ResManager.loadKDString("服务名=%1$s,状态=%2$s",
                                    "KDCloudRestartService_4", "bos-mc-upgrade"),
                                    appStatus.get("name"),
                                    KdCloudOperationService.ServiceStatus.getStatus(Integer.parseInt(appStatus.get("status")))));
                        }
                    }
                    upgradeLogger.info(String.format(ResManager.loadKDString("重启进度:%1$s/%2$s", "KDCloudRestartService_5", "bos-mc-upgrade"),
                            count, appsStatus.size()));
                    // Once all apps are started, the result comes solely from the online check and
                    // no further attempts are made.
                    if (count == appsStatus.size()) {
                        return envChecker.checkOnline();
                    }
                }
                // The last attempt returns without sleeping; the final false is reached only when
                // retrytimes is zero or negative.
                if (i == retryTimes - 1) {
                    upgradeLogger.error("Env restart failed. Exist some service can not start always.");
                    return false;
                } else {
                    Thread.sleep(interval * 1000L);
                }
            }

            return false;
        }

    }
}
