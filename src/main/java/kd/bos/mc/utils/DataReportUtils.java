/*
 * Decides whether upgrade data may be reported: true only when at least one given tenant has
 * datareport set in mc_tenants.
 */
package kd.bos.mc.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 升级数据上报的开关：租户（mc_tenants.datareport）同意上报时才上报。
 */
public class DataReportUtils {

    private DataReportUtils() {
    }

    public static boolean isReport(List<Long> tenantIds) {
        // A null or empty list returns false without querying.
        if (tenantIds == null || tenantIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("mc_tenants",
                new QFilter[]{new QFilter("id", "in", tenantIds), new QFilter("datareport", "=", true)});
    }
}
