/*
 * Keeps mc_upgrade_record rows keyed by target id, kind and product number, and checks a new patch
 * against them. addNewUpgradeRecords deletes any row with the same target, kind and number before
 * saving, so re-adding a product replaces its row. validate reads all rows of one kind for the
 * given targets and collects those that are neither listed in records nor a key of products. It
 * returns an ErrorCode naming them, or null when nothing would be overwritten.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 补丁升级记录（mc_upgrade_record）：需要回溯记录的补丁升级到应用仓库(app)、静态资源(rs)或数据中心(dc)后
 * 记下的产品，后续补丁在 backRecordList 中声明已包含的记录，升级后删除。
 */
public class UpgradeRecordService {

    public static final String ENTITY = "mc_upgrade_record";

    private UpgradeRecordService() {
    }

    public static void addNewUpgradeRecords(long targetId, String number, String version, String displayName,
                                            String kind, String patchType) {
        // Delete-then-save gives replace semantics for the same target, kind and number.
        deleteUpgradeRecords(targetId, Collections.singleton(number), kind);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("targetid", targetId);
        record.set("kind", kind);
        record.set("number", number);
        record.set("version", version);
        record.set("displayname", displayName);
        record.set("patchtype", patchType);
        // Stamped with the server's current time at save.
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static void deleteUpgradeRecords(long targetId, Set<String> records, String kind) {
        // A null or empty set returns before any delete, so no empty "in" filter is issued.
        if (records == null || records.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("targetid", "=", targetId),
                new QFilter("kind", "=", kind), new QFilter("number", "in", new ArrayList<>(records))});
    }

    /**
     * 环境（app/rs）中已有、但补丁既未声明包含也不是补丁产品的升级记录会被覆盖，返回提示；无则返回 null
     */
    public static ErrorCode upgradeRecordValidate(long envId, Map<String, String> products, Set<String> records,
                                                  String kind, int patchType) {
        // Wraps the single environment in a list so app/rs and dc share one validate path.
        List<Long> targets = new ArrayList<>(1);
        targets.add(envId);
        return validate(targets, kind, products, records);
    }

    /**
     * 数据中心（dc）的升级记录校验，规则同上
     */
    public static ErrorCode upgradeRecordValidate(List<Long> dcIds, Map<String, String> products, Set<String> records,
                                                  int patchType) {
        // The kind is fixed to "dc"; each id in dcIds is a target.
        return validate(dcIds, "dc", products, records);
    }

    private static ErrorCode validate(List<Long> targets, String kind, Map<String, String> products, Set<String> records) {
        // With no targets there is nothing to compare, so the result is null.
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "number,displayname", new QFilter[]{
                new QFilter("targetid", "in", targets), new QFilter("kind", "=", kind)});
        // LinkedHashSet keeps query order and drops repeats, so a product recorded on two data
        // centers is listed once as "name(number)".
        Set<String> uncovered = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            // Example: records {A}, products {B}, stored rows A, B, C; only C is reported.
            if (!records.contains(number) && !products.containsKey(number)) {
                uncovered.add(row.getString("displayname") + "(" + number + ")");
            }
        }
        if (uncovered.isEmpty()) {
            return null;
        }
        String message = String.format(ResManager.loadKDString("已升级的补丁%s未包含在当前补丁中，升级后将被覆盖。",
                "UpgradeRecordService_0", "bos-mc-upgrade"), String.join(",", uncovered));
        // The code carries the kind, for example MC-007-dc or MC-007-app.
        return new ErrorCode("MC-007-" + kind, message);
    }
}
