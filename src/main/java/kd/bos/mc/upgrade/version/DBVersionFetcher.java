/*
 * Reads the product version rows of a data center's t_bas_industry_version table from its sys.meta
 * database and turns them into either a product-number-to-version map or a list of IndustryVersion
 * objects. Both public paths go through getCosmicVersion, which swallows query errors, and then
 * through a translator that reads each column under its upper- or lower-case key and drops
 * incomplete rows. Product numbers are lower-cased on the way out, so callers must look them up in
 * lower case. getMergeVersion combines such a map with another version map, keeping the newer
 * version per product.
 */
package kd.bos.mc.upgrade.version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.core.service.DatacenterDbServiceHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.pojo.IndustryVersion;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DBVersionFetcher {
    private static final Logger logger = LoggerBuilder.getLogger(DBVersionFetcher.class);

    public static Map<String, String> fetchVersion(long dataCenterId) {
        List<Map<String, Object>> cosmicVersion = getCosmicVersion(dataCenterId);

        // An empty result means either no rows or a failed query, since getCosmicVersion returns
        // an empty list on any error.
        if (cosmicVersion == null || cosmicVersion.isEmpty()) {
            return new HashMap<>(0);
        }
        return translateToMap(cosmicVersion);
    }

    /**
     * Runs one query per id, one after another; each id gets its own entry, which is an empty map
     * when its query yields nothing.
     */
    public static Map<Long, Map<String, String>> fetchVersion(Set<Long> dataCenterIds) {
        Map<Long, Map<String, String>> result = new HashMap<>(dataCenterIds.size());
        for (Long dataCenterId : dataCenterIds) {
            result.put(dataCenterId, fetchVersion(dataCenterId));
        }
        return result;
    }

    public static List<IndustryVersion> fetchVersions(long dataCenterId) {
        List<Map<String, Object>> cosmicVersion = getCosmicVersion(dataCenterId);

        if (cosmicVersion == null || cosmicVersion.isEmpty()) {
            return new ArrayList<>(0);
        }
        return translate(cosmicVersion);
    }

    public static Map<Long, List<IndustryVersion>> fetchVersions(Set<Long> dataCenterIds) {
        Map<Long, List<IndustryVersion>> result = new HashMap<>(dataCenterIds.size());
        for (Long dataCenterId : dataCenterIds) {
            result.put(dataCenterId, fetchVersions(dataCenterId));
        }
        return result;
    }

    private static Map<String, String> translateToMap(List<Map<String, Object>> resultSet) {
        if (resultSet == null || resultSet.isEmpty()) {
            return new HashMap<>(2);
        }
        Map<String, String> result = new HashMap<>(resultSet.size());
        for (Map<String, Object> item : resultSet) {
            // Column keys may come back upper- or lower-case, so the upper-case key is tried first
            // and the lower-case one only when it yields null.
            Object productNumber = Optional.ofNullable(item.get("FPRODUCTNUMBER")).orElseGet(() -> item.get("fproductnumber"));
            Object version = Optional.ofNullable(item.get("FVERSION")).orElseGet(() -> item.get("fversion"));
            // 避免有空值
            if (productNumber == null || version == null) {
                continue;
            }
            // Lower-casing the key makes 'ABC' and 'abc' the same product; if two rows collapse to
            // one key, the later row's version wins.
            result.put(productNumber.toString().toLowerCase(), version.toString());
        }
        return result;
    }

    private static List<IndustryVersion> translate(List<Map<String, Object>> cosmicVersion) {
        if (cosmicVersion == null || cosmicVersion.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<IndustryVersion> result = new ArrayList<>(cosmicVersion.size());

        for (Map<String, Object> item : cosmicVersion) {
            Object productNumber = Optional.ofNullable(item.get("FPRODUCTNUMBER")).orElseGet(() -> item.get("fproductnumber"));
            Object productName = Optional.ofNullable(item.get("FPRODUCTNAME")).orElseGet(() -> item.get("fproductname"));
            Object version = Optional.ofNullable(item.get("FVERSION")).orElseGet(() -> item.get("fversion"));
            Object isv = Optional.ofNullable(item.get("FISV")).orElseGet(() -> item.get("fisv"));
            Object updateTime = Optional.ofNullable(item.get("FUPGRADETIME")).orElseGet(() -> item.get("fupgradetime"));

            // A row is kept only when all five columns are present, unlike translateToMap, which
            // needs just the number and the version.
            if (productNumber == null || productName == null || version == null || isv == null || updateTime == null) {
                continue;
            }

            IndustryVersion industryVersion = new IndustryVersion(String.valueOf(productNumber).toLowerCase(),
                                                                 String.valueOf(productName));
            industryVersion.setVersion(String.valueOf(version));
            industryVersion.setIsv(String.valueOf(isv));
            industryVersion.setUpdateTime(ObjectUtil.parseDate(updateTime).getTime());
            result.add(industryVersion);
        }
        return result;
    }

    private static List<Map<String, Object>> getCosmicVersion(long dataCenterId) {
        String sql = "select FPRODUCTNUMBER, FPRODUCTNAME, FVERSION, FISV, FUPGRADETIME from t_bas_industry_version ";
        try {
            return DatacenterDbServiceHelper.query(dataCenterId, "sys.meta", sql, rs -> rs);
        } catch (Throwable throwable) {
            logger.warn("fetch db version failure.", throwable);
        }
        return new ArrayList<>(0);
    }

    /**
     * Takes the union of both key sets and, per product, uses whichever side has a non-empty
     * version; when both have one, Tools.compareVersion decides, and the cosmic value wins only if
     * it compares greater, so ties keep the mcVersions value. When both are null or empty, the
     * cosmicVersions value, possibly null, is stored.
     */
    public static Map<String, String> getMergeVersion(Map<String, String> mcVersions, Map<String, String> cosmicVersions) {
        Set<String> prods = new HashSet<>(mcVersions.keySet());
        prods.addAll(mcVersions.keySet());
        prods.addAll(cosmicVersions.keySet());

        // 保存结果，取新的版本
        Map<String, String> res = new HashMap<>(prods.size());
        for (String prod : prods) {
            String dcVer = mcVersions.get(prod);
            String cosmicVer = cosmicVersions.get(prod);
            if (StringUtils.isEmpty(dcVer)) {
                res.put(prod, cosmicVer);
                continue;
            }
            if (StringUtils.isEmpty(cosmicVer)) {
                res.put(prod, dcVer);
                continue;
            }

            res.put(prod, Tools.compareVersion(cosmicVer, dcVer) > 0 ? cosmicVer : dcVer);
        }
        return res;
    }
}
