/*
 * Decides for one job whether the configuration its type number names is complete, then marks the
 * job passed or failed with that type's code and localized message. On Linux servers each check
 * also needs the matching machine. The app store and static resource checks apply only when their
 * step is switched on in the execute steps.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

/**
 * Checks of category 1: the patch warehouse, and the app store and static resource host of the
 * steps that run, are configured (path, URL, and on Linux the machine).
 */
public class ConfigValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(1);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Arrays.asList(new ValidateType(2), new ValidateType(3), new ValidateType(4));
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        boolean linux = Server.LINUX.equals(context.getServerType());
        boolean configured;
        String code;
        String message;
        switch (job.getTypeNumber()) {
            case "config_patch_warehouse":
                // The patch warehouse is checked whichever steps run.
                configured = StringUtils.isNotBlank(context.getPatchPath()) && StringUtils.isNotBlank(context.getPatchUrl())
                        && (!linux || context.getPatchMachine() != null);
                code = "MC-002-001";
                message = ResManager.loadKDString("补丁仓库的路径、地址或机器未配置。", "ConfigValidator_0", "bos-mc-upgrade", new Object[0]);
                break;
            case "config_appstore":
                // && binds tighter than ||, so this reads: the step is off, or path, URL and (on
                // Linux) machine are all set.
                configured = !isOn(context, "mc.upgrade.appstore") || StringUtils.isNotBlank(context.getAppstorePath())
                        && StringUtils.isNotBlank(context.getAppStoreUrl()) && (!linux || context.getAppstoreMachine() != null);
                code = "MC-002-002";
                message = ResManager.loadKDString("应用仓库的路径、地址或机器未配置。", "ConfigValidator_1", "bos-mc-upgrade", new Object[0]);
                break;
            case "config_static_rs":
                configured = !isOn(context, "mc.upgrade.staticresource") || StringUtils.isNotBlank(context.getStaticRsPath())
                        && (!linux || context.getStaticRsMachine() != null);
                code = "MC-002-003";
                message = ResManager.loadKDString("静态资源的路径或机器未配置。", "ConfigValidator_2", "bos-mc-upgrade", new Object[0]);
                break;
            default:
                // Type numbers other than the three known ones pass.
                configured = true;
                code = message = "";
        }
        if (configured) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode(code, message));
        }
    }

    /**
     * A step missing from the map gives null, which parseBoolean turns into false, so the step
     * counts as off and its config check passes. MachineValidator calls this too, which is why it
     * is package-visible.
     */
    static boolean isOn(ValidateContext context, String step) {
        return Boolean.parseBoolean(context.getExecuteSteps().get(step));
    }
}
