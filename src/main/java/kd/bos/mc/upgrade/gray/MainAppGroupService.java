/*
 * Reads and upserts the app group assigned to apps within one environment. queryMainAppGroup
 * returns appid and appgroup for every row of the environment. save loads the rows already present
 * for the given app ids, updates them in place, creates rows for the missing ones, then saves them
 * all in one batch. As long as save is the only writer, each app keeps a single row per
 * environment.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应用的主应用分组（mc_mainappgroup）：每个环境每个应用一条。
 */
public class MainAppGroupService {

    private static final String ENTITY = "mc_mainappgroup";

    private MainAppGroupService() {
    }

    public static DynamicObjectCollection queryMainAppGroup(long envId) {
        return QueryServiceHelper.query(ENTITY, "appid,appgroup", new QFilter[]{new QFilter("envid", "=", envId)});
    }

    /**
     * 按应用覆盖保存主应用分组
     */
    public static void save(long envId, String[] appIds, String appGroup) {
        DynamicObject[] existing = BusinessDataServiceHelper.load(ENTITY, "id,envid,appid,appgroup,modifytime",
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("appid", "in", appIds)});
        // Keyed by appid. If the entity already holds two rows for one app, the one loaded later
        // wins and only it is updated.
        Map<String, DynamicObject> byApp = new HashMap<>();
        for (DynamicObject row : existing) {
            byApp.put(row.getString("appid"), row);
        }
        List<DynamicObject> rows = new ArrayList<>(appIds.length);
        for (String appId : appIds) {
            DynamicObject row = byApp.get(appId);
            // Putting the new row into byApp, together with the contains check below, makes a
            // repeated app id reuse the same row; for example {"a","a"} saves one row, not two.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("envid", envId);
                row.set("appid", appId);
                byApp.put(appId, row);
                rows.add(row);
            } else if (!rows.contains(row)) {
                rows.add(row);
            }
            row.set("appgroup", appGroup);
            // Both new and existing rows get the same group and a fresh modifytime, overwriting
            // any previous group.
            row.set("modifytime", new Date());
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
