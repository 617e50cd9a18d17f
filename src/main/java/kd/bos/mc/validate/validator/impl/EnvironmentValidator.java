/*
 * Runs one of two environment checks chosen by the job's type number, using the cluster id as the
 * environment id. It marks the job failed with that check's code and localized message, or passed
 * otherwise.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

/**
 * Checks of category 0: the environment is not being upgraded, and its cloud platform
 * information is complete when it uses the cloud platform.
 */
public class EnvironmentValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(0);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Arrays.asList(new ValidateType(0), new ValidateType(1));
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        long envId = context.getClusterId();
        // Each branch tests the type number first, so a job of one type never runs the other
        // type's check.
        if ("environment_upgrading".equals(job.getTypeNumber()) && UpgradeUtil.isUpdating(envId)) {
            this.error(job, new ErrorCode("MC-001-001", ResManager.loadKDString("环境正在升级中，无法操作，请升级结束后重试。",
                    "EnvironmentValidator_0", "bos-mc-upgrade", new Object[0])));
        } else if ("environment_cloud".equals(job.getTypeNumber())
                && !EnvironmentService.checkKdCloudOperationsInfo(envId)) {
            this.error(job, new ErrorCode("MC-001-002", ResManager.loadKDString("所选集群启用了云平台容器服务，请先完善云平台信息。",
                    "EnvironmentValidator_1", "bos-mc-upgrade", new Object[0])));
        } else {
            // Reached for either known type when its check passes, and for any other type number.
            this.success(job);
        }
    }
}
