/*
 * Records by name which configuration scripts have run, in the mc_sqlscript_record entity.
 * existScript asks whether any record has that name, and writeScriptRecord saves a new one stamped
 * with the current time.
 */
package kd.bos.mc.version;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 已执行配置脚本的记录（按脚本名称）。
 */
public class SQLScriptRecordService {

    private static final String ENTITY = "mc_sqlscript_record";

    private SQLScriptRecordService() {
    }

    /**
     * True as soon as one record's name equals the given name.
     */
    public static boolean existScript(String name) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("name", "=", name)});
    }

    public static void writeScriptRecord(String name) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("name", name);
        record.set("exectime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
