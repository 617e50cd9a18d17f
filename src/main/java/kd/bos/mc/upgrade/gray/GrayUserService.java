/*
 * Manages one environment's gray user rules; each row ties a data center (accountid), a product,
 * an app id string and an app group to one user id. Every query and delete is limited to the envId
 * given at construction, and inserts stamp that envId on each row. Inserts write one row per user,
 * or per data center and user in the batch form. Deletes match on data centers, app ids, app group
 * or the all-user sign.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度用户策略（mc_grayuser）：数据中心(accountid)下哪些用户访问灰度应用分组；userid 为 "*" 表示全部用户。
 */
public class GrayUserService {

    private static final String ENTITY = "mc_grayuser";
    private static final String ALL_USER_SIGN = "*";

    /**
     * Environment in which every method of this instance reads, writes and deletes.
     */
    private final long envId;

    public GrayUserService(long envId) {
        this.envId = envId;
    }

    private QFilter envFilter() {
        return new QFilter("envid", "=", envId);
    }

    private static List<Long> toLongs(List<String> ids) {
        // Data-center ids arrive as strings and accountid is compared as a long; a non-numeric id
        // throws NumberFormatException.
        return ids.stream().map(Long::valueOf).collect(Collectors.toList());
    }

    public DynamicObjectCollection queryAll() {
        return QueryServiceHelper.query(ENTITY, "id,accountid,prodnum,appids,appgroup,userid", new QFilter[]{envFilter()});
    }

    /**
     * 配置了全部用户("*")的应用分组
     */
    public List<String> listAllUserGrayAppGroup() {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "appgroup",
                new QFilter[]{envFilter(), new QFilter("userid", "=", ALL_USER_SIGN)});
        // LinkedHashSet drops groups shared by several rows and keeps their first-seen order; for
        // example, rows g1, g2, g1 give [g1, g2].
        Set<String> groups = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            groups.add(row.getString("appgroup"));
        }
        return new ArrayList<>(groups);
    }

    public void delete(List<String> dcIds, String appIds, String appGroup) {
        // Null or empty dcIds return before any delete is issued.
        if (dcIds == null || dcIds.isEmpty()) {
            return;
        }
        // appIds is matched as a whole string with "=", so only rows holding exactly that app id
        // string are removed.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{envFilter(), new QFilter("accountid", "in", toLongs(dcIds)),
                new QFilter("appids", "=", appIds), new QFilter("appgroup", "=", appGroup)});
    }

    /**
     * 删除数据中心在应用分组下所有应用的策略
     */
    public void delete(List<String> dcIds, String appGroup) {
        if (dcIds == null || dcIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{envFilter(), new QFilter("accountid", "in", toLongs(dcIds)),
                new QFilter("appgroup", "=", appGroup)});
    }

    /**
     * Single data-center form: accountId is parsed here, and no empty check applies.
     */
    public void delete(String accountId, String appIds, String appGroup) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{envFilter(), new QFilter("accountid", "=", Long.parseLong(accountId)),
                new QFilter("appids", "=", appIds), new QFilter("appgroup", "=", appGroup)});
    }

    /**
     * Removes the all-user rows for these app ids in every data center of the environment.
     */
    public void deleteAllUserSignByAppIds(String appIds) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{envFilter(), new QFilter("appids", "=", appIds),
                new QFilter("userid", "=", ALL_USER_SIGN)});
    }

    public void insert(long accountId, String prodNum, String appIds, String appGroup, List<String> users) {
        // One row per user, all with the same data center, product and apps; an empty user list
        // saves an empty array.
        List<DynamicObject> rows = new ArrayList<>(users.size());
        for (String user : users) {
            rows.add(newRow(accountId, prodNum, appIds, appGroup, user));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public void insertBatch(List<String> accountIds, String prodNum, String appIds, String appGroup, List<String> users) {
        // The rows are the cross product of data centers and users; for example, 2 data centers
        // and 3 users give 6 rows, stored in one save.
        List<DynamicObject> rows = new ArrayList<>(accountIds.size() * users.size());
        for (String accountId : accountIds) {
            for (String user : users) {
                rows.add(newRow(Long.parseLong(accountId), prodNum, appIds, appGroup, user));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private DynamicObject newRow(long accountId, String prodNum, String appIds, String appGroup, String user) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("envid", envId);
        row.set("accountid", accountId);
        row.set("prodnum", prodNum);
        row.set("appids", appIds);
        row.set("appgroup", appGroup);
        row.set("userid", user);
        return row;
    }
}
