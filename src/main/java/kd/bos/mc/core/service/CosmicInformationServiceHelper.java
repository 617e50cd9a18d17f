package kd.bos.mc.core.service;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Facts about the platform installed in an environment's data centers, read from their current
 * product versions (entity mc_datacenter_versions).
 */
public class CosmicInformationServiceHelper {

    private static final String VERSIONS_ENTITY = "mc_datacenter_versions";
    /**
     * Product number of the base platform product.
     */
    private static final String BASE_PRODUCT = "cosmic_bos";
    private static final String BASE_VERSION_6 = "6.0";
    private static final String OEM = "oem";

    private CosmicInformationServiceHelper() {
    }

    /**
     * True when every enabled data center of the environment has the given region (also when it
     * has none).
     */
    public static boolean isSameRegion(long envId, EnvRegion region) {
        Map<Long, EnvRegion> regions = mergeEnvRegion(envId, rs -> rs);
        return regions.values().stream().allMatch(r -> r == region);
    }

    /**
     * The region of each enabled data center of the environment, handed to handler: OEM when any
     * of its current products was installed from an OEM patch, else STANDARD.
     */
    public static <T> T mergeEnvRegion(long envId, Function<Map<Long, EnvRegion>, T> handler) {
        List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(envId);
        Map<Long, EnvRegion> regions = new LinkedHashMap<>();
        for (Long dcId : dcIds) {
            regions.put(dcId, EnvRegion.STANDARD);
        }
        for (DynamicObject row : queryVersions(dcIds)) {
            long dcId = row.getLong("datacenterid");
            if (OEM.equalsIgnoreCase(row.getString("region")) && regions.containsKey(dcId)) {
                regions.put(dcId, EnvRegion.OEM);
            }
        }
        return handler.apply(regions);
    }

    /**
     * True when any enabled data center of the environment runs the base product at version 6.0
     * or later.
     */
    public static boolean isCosmic6Version(Long envId) {
        return isCosmic6Version(DataCenterService.getEnableDCIDByClusterID(envId));
    }

    /**
     * True when any of the data centers runs the base product at version 6.0 or later.
     */
    public static boolean isCosmic6Version(List<Long> dcIds) {
        for (DynamicObject row : queryVersions(dcIds)) {
            String version = row.getString("version");
            if (BASE_PRODUCT.equalsIgnoreCase(row.getString("productnumber")) && version != null
                    && Tools.compareVersion(version, BASE_VERSION_6) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<DynamicObject> queryVersions(List<Long> dcIds) {
        if (dcIds == null || dcIds.isEmpty()) {
            return Collections.emptyList();
        }
        return QueryServiceHelper.query(VERSIONS_ENTITY, "datacenterid,productnumber,version,region",
                new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
    }
}
