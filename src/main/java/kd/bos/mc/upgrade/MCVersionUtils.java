package kd.bos.mc.upgrade;

import kd.bos.mc.Constants;
import kd.bos.mc.version.VersionRecordService;

/**
 * The management center's own version: the current version recorded for its product on its own
 * cluster's app store.
 */
public class MCVersionUtils {

    private static final String MC_PRODUCT_NUMBER = "cosmic_mc";

    private MCVersionUtils() {
    }

    /**
     * @return the version, or null when none is recorded
     */
    public static String getMcVersion() {
        return VersionRecordService.getCurrAppVersions(Constants.MC_SELF_ENV_ID).get(MC_PRODUCT_NUMBER);
    }
}
