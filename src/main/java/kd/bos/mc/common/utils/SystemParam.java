package kd.bos.mc.common.utils;

import kd.bos.mc.MCProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Node-level parameters, read through MCProperties (system property first).
 */
public class SystemParam {

    private SystemParam() {
    }

    /**
     * Name of the cluster this management center node belongs to ("mc" when not set).
     */
    public static String getClusterName() {
        return StringUtils.defaultIfBlank(MCProperties.get("clusterName"), "mc");
    }

    public static String getJavaIoTmpDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /**
     * Whether gray release and stop requests run asynchronously.
     */
    public static boolean isAsyncGray() {
        return flag("mc.gray.async", false);
    }

    /**
     * Whether the patch dependency check of the upgrade wizard is switched off.
     */
    public static boolean isCloseDependencyValidator() {
        return flag("mc.upgrade.dependency.validator.close", false);
    }

    /**
     * Whether a digest list of the app store is written after each app-store update.
     */
    public static boolean isEnableAppstoreDigest() {
        return flag("mc.appstore.digest.enable", false);
    }

    /**
     * Whether the clusters are deployed in the light-weight form (no separate app store).
     */
    public static boolean isLightWeightDeploy() {
        return flag("mc.lightweight.deploy", false);
    }

    /**
     * Whether DM packages are unzipped before they are sent to a data center.
     */
    public static boolean isUnzipDmBeforeUpgrade() {
        return flag("mc.upgrade.unzipdm", false);
    }

    /**
     * Whether this node runs with development-operations rights.
     */
    public static boolean isWithDevOpsRight() {
        return flag("mc.devops.right", false);
    }

    private static boolean flag(String key, boolean defaultValue) {
        String value = MCProperties.get(key);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
