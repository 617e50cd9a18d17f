/*
 * Reads current product versions from two entities, one per data center and one per environment
 * app store. The load methods return whole records with the listed fields, while the map helpers
 * reduce rows to product-to-version maps. filterNewDatacenterIds takes records such as those
 * listLoadCurrentVersion returns and finds data centers with none. initVersionDetails and
 * createVersionDetail build grouped VersionDetail lists from query rows.
 */
package kd.bos.mc.version;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品当前版本记录：数据中心（mc_datacenter_versions）与应用仓库（mc_appstore_versions）。
 */
public class VersionRecordService {

    private static final String DC_VERSIONS = "mc_datacenter_versions";
    private static final String APPSTORE_VERSIONS = "mc_appstore_versions";
    /**
     * Data center records carry datacenterid and operator; app store records use envid instead and
     * have no operator.
     */
    private static final String VERSION_FIELDS = "id,datacenterid,productnumber,productname,displayname,starrydisplayname,"
            + "releasetime,stddisplayname,isv,executetime,version,formatver,region,type,operator";
    private static final String APPSTORE_FIELDS = "id,envid,productnumber,productname,displayname,starrydisplayname,"
            + "releasetime,stddisplayname,isv,executetime,version,formatver,region,type";

    private VersionRecordService() {
    }

    /**
     * 按补丁类型分组的版本明细，预置正式版本(v)与 r 版本两个分组
     */
    public static Map<String, List<VersionDetail>> initVersionDetails() {
        // LinkedHashMap keeps "v" before "r" when the groups are iterated.
        Map<String, List<VersionDetail>> details = new LinkedHashMap<>();
        details.put("v", new ArrayList<>());
        details.put("r", new ArrayList<>());
        return details;
    }

    /**
     * Reads f-prefixed column names from a raw Row, unlike the entity field names used elsewhere.
     * Only some columns are copied, and a null execute time becomes 0.
     */
    public static void createVersionDetail(Row row, List<VersionDetail> details) {
        VersionDetail detail = new VersionDetail();
        detail.setProductNumber(row.getString("fproductnumber"));
        detail.setProductName(row.getString("fproductname"));
        detail.setIsv(row.getString("fisv"));
        detail.setVersion(row.getString("fversion"));
        detail.setFormat(row.getString("fformatver"));
        Date executeTime = row.getDate("fexecutetime");
        detail.setLastUpdateTime(executeTime == null ? 0L : executeTime.getTime());
        detail.setRegion(row.getString("fregion"));
        detail.setDisplayName(row.getString("fdisplayname"));
        details.add(detail);
    }

    public static DynamicObject loadCurrentVersion(long dcId, String productNumber) {
        return BusinessDataServiceHelper.loadSingle(DC_VERSIONS, VERSION_FIELDS, new QFilter[]{
                new QFilter("datacenterid", "=", dcId), new QFilter("productnumber", "=", productNumber)});
    }

    public static DynamicObject loadAppstoreCurrentVersion(long envId, String productNumber) {
        return BusinessDataServiceHelper.loadSingle(APPSTORE_VERSIONS, APPSTORE_FIELDS, new QFilter[]{
                new QFilter("envid", "=", envId), new QFilter("productnumber", "=", productNumber)});
    }

    public static DynamicObject[] listLoadCurrentVersion(List<Long> dcIds, String productNumber) {
        // A null or empty list returns an empty array without querying, so callers can iterate the
        // result directly.
        if (dcIds == null || dcIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(DC_VERSIONS, VERSION_FIELDS, new QFilter[]{
                new QFilter("datacenterid", "in", dcIds), new QFilter("productnumber", "=", productNumber)});
    }

    /**
     * 返回没有该产品当前版本记录的数据中心
     */
    public static List<Long> filterNewDatacenterIds(List<Long> dcIds, DynamicObject[] currentVersions) {
        // Example: dcIds [1, 2, 3] with records for 2 give [1, 3]. The order and any duplicates of
        // dcIds are kept, and null records return every id.
        Set<Long> existing = new HashSet<>();
        if (currentVersions != null) {
            for (DynamicObject version : currentVersions) {
                existing.add(version.getLong("datacenterid"));
            }
        }
        List<Long> result = new ArrayList<>();
        for (Long dcId : dcIds) {
            if (!existing.contains(dcId)) {
                result.add(dcId);
            }
        }
        return result;
    }

    /**
     * 应用仓库的产品当前版本，产品编码为小写
     */
    public static Map<String, String> getCurrAppVersions(long envId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(APPSTORE_VERSIONS, "productnumber,version",
                new QFilter[]{new QFilter("envid", "=", envId)});
        Map<String, String> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // Lower-casing merges product numbers that differ only in case; the last such row read
            // wins.
            result.put(row.getString("productnumber").toLowerCase(), row.getString("version"));
        }
        return result;
    }

    /**
     * 各数据中心的产品当前版本（产品编码小写），每个数据中心都有一项
     */
    public static Map<Long, Map<String, String>> getMapCurrVersions(Set<Long> dcIds) {
        Map<Long, Map<String, String>> result = new HashMap<>(dcIds.size());
        // Filling every id first means data centers without rows map to an empty map, never to
        // null.
        for (Long dcId : dcIds) {
            result.put(dcId, new HashMap<>());
        }
        // Returning here also skips a query with an empty "in" list.
        if (dcIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(DC_VERSIONS, "datacenterid,productnumber,version",
                new QFilter[]{new QFilter("datacenterid", "in", new ArrayList<>(dcIds))});
        for (DynamicObject row : rows) {
            Map<String, String> versions = result.get(row.getLong("datacenterid"));
            // Rows for ids outside the set are skipped. Example: ids {1, 2} and one row (1, "ABC",
            // "8.0") give {1: {abc: 8.0}, 2: {}}.
            if (versions != null) {
                versions.put(row.getString("productnumber").toLowerCase(), row.getString("version"));
            }
        }
        return result;
    }

    /**
     * 指定产品在各数据中心的当前版本，无记录的数据中心不在结果中
     */
    public static Map<Long, String> listCurrentProdVersions(List<Long> dcIds, String productNumber) {
        Map<Long, String> result = new HashMap<>();
        // Product numbers are matched as given, not lower-cased; if a data center has several
        // records, the last one loaded wins.
        for (DynamicObject version : listLoadCurrentVersion(dcIds, productNumber)) {
            result.put(version.getLong("datacenterid"), version.getString("version"));
        }
        return result;
    }
}
