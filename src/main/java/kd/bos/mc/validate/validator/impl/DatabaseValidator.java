/*
 * Runs one of two database checks chosen by the job's type number, and marks the job failed with a
 * code and message or passed otherwise. The connect check pings each chosen data center that has
 * connections and lists all failures in one message. The route check hands off to DbkeyValidator
 * and reports its exception text.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.core.service.DatacenterDbServiceHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.validator.DbkeyValidator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

/**
 * Checks of category 5: the databases configured for each chosen data center answer, and the
 * database routes the patch's configuration packs name exist in each of them.
 */
public class DatabaseValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(5);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Arrays.asList(new ValidateType(14), new ValidateType(15));
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        if ("database_connect".equals(job.getTypeNumber())) {
            List<String> failed = new ArrayList<>();
            // The query maps any result to true and any exception to false, so a false means
            // "select 1" on the sys route failed. Every data center is tried first, so the message
            // names all unreachable ones, joined by commas.
            for (Long dcId : context.getDcIds()) {
                // A data center without database connections has nothing to reach from here.
                if (!DbSourceService.getDBConnectionIds(dcId).isEmpty()
                        && !DatacenterDbServiceHelper.query(dcId, "sys", "select 1", rows -> true, ex -> false)) {
                    failed.add(DataCenterService.getDCName(dcId));
                }
            }
            if (!failed.isEmpty()) {
                this.error(job, new ErrorCode("MC-006-001", String.format(ResManager.loadKDString("数据中心【%s】的数据库无法连接。",
                        "DatabaseValidator_0", "bos-mc-upgrade", new Object[0]), StringUtils.join(failed.toArray(), ","))));
                return;
            }
        } else if ("database_dbkey".equals(job.getTypeNumber())) {
            try {
                // Any exception from building or running the check fails the job, with the
                // exception message as the error text.
                DbkeyValidator.get(context.getPatchInfo(), context.getDcIds()).check();
            } catch (Exception ex) {
                this.error(job, new ErrorCode("MC-006-002", ex.getMessage()));
                return;
            }
        }
        // Reached when the chosen check passes or when the type number is neither known value.
        this.success(job);
    }
}
