/*
 * Keeps one markdown log per upgrade id. queryGrayLog reads the text. writeLog loads the row,
 * creates it with the first text if it does not exist, otherwise appends to the stored text, and
 * then saves.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度日志（mc_graylog）：每次灰度升级一条，文本（markdown）逐段追加。
 */
public class GrayLogService {

    private static final String ENTITY = "mc_graylog";

    private GrayLogService() {
    }

    /**
     * 升级的灰度日志，无日志时返回 null
     */
    public static String queryGrayLog(long updateId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "log", new QFilter[]{new QFilter("updateid", "=", updateId)});
        return Objects.isNull(row) ? null : row.getString("log");
    }

    /**
     * synchronized on the class, so within one JVM two appends cannot both load the old text and
     * overwrite each other's part.
     */
    public static synchronized void writeLog(long envId, long updateId, String appendText) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,envid,updateid,log",
                new QFilter[]{new QFilter("updateid", "=", updateId)});
        if (Objects.isNull(row)) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("envid", envId);
            row.set("updateid", updateId);
            row.set("log", appendText);
        } else {
            String log = row.getString("log");
            // A null stored log counts as empty, so null plus "## step" stores "## step";
            // otherwise text is appended with no separator, and callers must add their own line
            // breaks.
            row.set("log", (log == null ? "" : log) + appendText);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
