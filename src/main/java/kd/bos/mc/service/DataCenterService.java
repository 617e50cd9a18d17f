/*
 * Reads data center rows of mc_datacenter_entity and turns them into DataCenter models or name
 * strings. getDataCenters is the richest path: one query for the centers, then one query per
 * center for its product versions and one for its db sources through DbSourceService. The other
 * methods answer narrower lookups by id, environment or tenant, and TenantService supplies tenant
 * names and numbers. Tenant ids per environment come back de-duplicated in first-seen order.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据中心（mc_datacenter_entity）查询。
 */
public class DataCenterService {

    public static final String ENTITY = "mc_datacenter_entity";
    private static final String FIELDS = "id,number,name,tenantid";

    private DataCenterService() {
    }

    /**
     * 环境下的数据中心；dcIds 为逗号分隔的 id，为空表示全部
     */
    public static List<DataCenter> getDataCenters(long envId, String dcIds, boolean enabledOnly) {
        // Capacity 3 covers the environment filter plus the optional id and enabled filters.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("clusterid", "=", envId));
        if (StringUtils.isNotBlank(dcIds)) {
            // Ids are split on commas, trimmed and empty pieces dropped, so "1, 2,,3" gives [1, 2,
            // 3]; a non-numeric piece makes Long.valueOf throw NumberFormatException.
            List<Long> ids = Arrays.stream(dcIds.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                    .map(Long::valueOf).collect(Collectors.toList());
            filters.add(new QFilter("id", "in", ids));
        }
        if (enabledOnly) {
            filters.add(new QFilter("enable", "=", true));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filters.toArray(new QFilter[0]));
        List<DataCenter> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DataCenter dataCenter = new DataCenter();
            long dcId = row.getLong("id");
            dataCenter.setCenterId(dcId);
            dataCenter.setCode(row.getString("number"));
            dataCenter.setDcName(row.getString("name"));
            dataCenter.setTenantId(row.getLong("tenantid"));
            // A separate query per data center. When two rows share a product number, the later
            // row overwrites the earlier one in both maps.
            DynamicObjectCollection versions = QueryServiceHelper.query("mc_datacenter_versions",
                    "productnumber,version,displayname", new QFilter[]{new QFilter("datacenterid", "=", dcId)});
            for (DynamicObject version : versions) {
                dataCenter.getVersions().put(version.getString("productnumber"), version.getString("version"));
                dataCenter.getDisplayName().put(version.getString("productnumber"), version.getString("displayname"));
            }
            // One DataBase is added per db source row, so a connection serving several dbkeys
            // appears once for each of them.
            for (DynamicObject source : DbSourceService.getDbSources(dcId)) {
                DataBase dataBase = new DataBase();
                dataBase.setDbId(source.getLong("dbconnectionid"));
                dataBase.setDbinstance(source.getString("dbinstance"));
                dataCenter.getDataBaseList().add(dataBase);
            }
            result.add(dataCenter);
        }
        return result;
    }

    /**
     * 数据中心记录（id, name, number, tenantid）
     */
    public static DynamicObjectCollection get(List<Long> dcIds) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", dcIds)});
    }

    public static String getDCName(long dcId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "name", new QFilter[]{new QFilter("id", "=", dcId)});
        // Unknown ids give an empty string rather than null.
        return Objects.isNull(row) ? "" : row.getString("name");
    }

    /**
     * 数据中心名称，逗号分隔
     */
    public static String getDCNames(List<Long> dcIds) {
        // Names follow the query's row order, not the order of dcIds.
        return get(dcIds).stream().map(row -> row.getString("name")).collect(Collectors.joining(","));
    }

    /**
     * "租户名称-数据中心名称"，逗号分隔，顺序同参数
     */
    public static String getDataCenterNameWithTenantPrefix(List<String> dcIds) {
        // Blank entries are skipped and the argument order is kept; a non-numeric entry throws
        // NumberFormatException.
        List<Long> ids = dcIds.stream().map(String::trim).filter(StringUtils::isNotEmpty).map(Long::valueOf)
                .collect(Collectors.toList());
        // Rows are indexed by id so the output can follow the argument order instead of the query
        // order.
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : get(ids)) {
            rows.put(row.getLong("id"), row);
        }
        List<String> names = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            // Ids without a row are dropped silently: for ["12", "", "7"] where only 7 exists, the
            // result has just one name.
            if (row != null) {
                names.add(TenantService.getName(row.getLong("tenantid")) + "-" + row.getString("name"));
            }
        }
        return String.join(",", names);
    }

    public static List<Long> getEnableDCIDByClusterID(long envId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{
                new QFilter("clusterid", "=", envId), new QFilter("enable", "=", true)});
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    public static Set<Long> getEnableDCIdsByTenantIds(List<Long> tenantIds) {
        // Null or empty input returns an empty set without querying.
        if (tenantIds == null || tenantIds.isEmpty()) {
            return new HashSet<>();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{
                new QFilter("tenantid", "in", tenantIds), new QFilter("enable", "=", true)});
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * 数据中心所属租户的编码（调用集群接口时的租户别名）
     */
    public static String getTenantNumByDCId(long dcId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        // Gives null when the data center does not exist.
        return Objects.isNull(row) ? null : TenantService.getNumber(row.getLong("tenantid"));
    }

    /**
     * 环境下数据中心所属的租户 id（去重，保持顺序）
     */
    static List<Long> getTenantIds(long envId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "tenantid", new QFilter[]{
                new QFilter("clusterid", "=", envId)});
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            long tenantId = row.getLong("tenantid");
            // A list is used instead of a set to keep first-seen order: tenant ids 5, 3, 5 give
            // [5, 3].
            if (!result.contains(tenantId)) {
                result.add(tenantId);
            }
        }
        return result;
    }
}
