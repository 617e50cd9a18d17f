package kd.bos.mc.validate.validator.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.flow.service.UpgradeValidateHelper;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

/**
 * Checks of category 3: the patch warehouse machine, and the app store and static resource
 * machines of the steps that run, can be logged in to, written and (but static resources) read
 * back through their URL. Error codes MC-004-001..003, -004..006 and -007..009.
 */
public class MachineValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(3);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Arrays.asList(new ValidateType(9), new ValidateType(10), new ValidateType(11));
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        String number = job.getTypeNumber();
        ErrorCode errorCode = null;
        if ("machine_patch".equals(number)) {
            errorCode = UpgradeValidateHelper.validateMachine(context, number, 1);
        } else if ("machine_appstore".equals(number) && ConfigValidator.isOn(context, "mc.upgrade.appstore")) {
            errorCode = UpgradeValidateHelper.validateMachine(context, number, 4);
        } else if ("machine_rs".equals(number) && ConfigValidator.isOn(context, "mc.upgrade.staticresource")) {
            errorCode = UpgradeValidateHelper.validateMachine(context, number, 7);
        }
        if (errorCode != null) {
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }
}
