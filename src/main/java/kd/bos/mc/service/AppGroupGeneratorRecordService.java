/*
 * Deletes rows of mc_appgroup_record, always limited to the environment id given at construction.
 */
package kd.bos.mc.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 灰度应用分组的生成记录（mc_appgroup_record）：灰度结束（发布或取消）后移除。
 */
public class AppGroupGeneratorRecordService {

    public static final String ENTITY = "mc_appgroup_record";

    private final long envId;

    public AppGroupGeneratorRecordService(long envId) {
        this.envId = envId;
    }

    /**
     * Removes only rows matching the group, app ids and product number exactly; appIds is compared
     * as one whole string.
     */
    public void removeRecord(String appGroup, String appIds, String prodNum) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup), new QFilter("appids", "=", appIds),
                new QFilter("prodnum", "=", prodNum)});
    }

    /**
     * Removes every row of the group in this environment, whatever its app ids or product.
     */
    public void removeRecord(String appGroup) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup)});
    }
}
