/*
 * Looks up mc_tenants rows by tenant id, either single fields or TenantInfo lists. Tenant ids come
 * either from the environment's data centers through DataCenterService or from given data center
 * ids. getTenantInfos then turns the ids into TenantInfo objects with a single query.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.core.env.version.TenantInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户（mc_tenants）查询。
 */
public class TenantService {

    public static final String ENTITY = "mc_tenants";

    private TenantService() {
    }

    private static String getField(long tenantId, String field) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, field, new QFilter[]{new QFilter("id", "=", tenantId)});
        // Gives null when the tenant or its field is missing.
        return Objects.isNull(row) ? null : row.getString(field);
    }

    public static String getNumber(long tenantId) {
        return getField(tenantId, "number");
    }

    public static String getName(long tenantId) {
        return getField(tenantId, "name");
    }

    /**
     * Same result as getNumber.
     */
    public static String getTenantNumByTenantId(long tenantId) {
        return getNumber(tenantId);
    }

    /**
     * 环境中数据中心所属的租户
     */
    public static List<Long> getTenantIds(long envId) {
        return DataCenterService.getTenantIds(envId);
    }

    /**
     * 环境中各租户的企业信息
     */
    public static List<TenantInfo> getTenantEnterpriseInfo(long envId) {
        return getTenantInfos(getTenantIds(envId));
    }

    /**
     * 数据中心所属租户的企业信息
     */
    public static List<TenantInfo> getTenantEnterpriseInfo(List<Long> dcIds) {
        // A LinkedHashSet drops repeated tenants while keeping first-seen order; null or empty
        // dcIds give an empty list.
        Set<Long> tenantIds = new LinkedHashSet<>();
        if (dcIds != null && !dcIds.isEmpty()) {
            for (DynamicObject dc : DataCenterService.get(dcIds)) {
                tenantIds.add(dc.getLong("tenantid"));
            }
        }
        return getTenantInfos(new ArrayList<>(tenantIds));
    }

    private static List<TenantInfo> getTenantInfos(List<Long> tenantIds) {
        List<TenantInfo> result = new ArrayList<>(tenantIds.size());
        // Empty ids return an empty list without querying.
        if (tenantIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number,customername,identificationnumber",
                new QFilter[]{new QFilter("id", "in", tenantIds)});
        // Order follows the query rows, not tenantIds; unknown ids produce no entry, and the
        // tenant id itself is not set on TenantInfo.
        for (DynamicObject row : rows) {
            TenantInfo info = new TenantInfo();
            info.setTenantNumber(row.getString("number"));
            info.setCustomerName(row.getString("customername"));
            info.setIdentificationNumber(row.getString("identificationnumber"));
            result.add(info);
        }
        return result;
    }
}
