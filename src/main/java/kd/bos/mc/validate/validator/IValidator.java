package kd.bos.mc.validate.validator;

import java.util.List;

import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateContext;

/**
 * A validator of one pre-check category. Implementations need a public no-arg constructor; they
 * are created by class name or as extensions and registered under their category's number.
 */
public interface IValidator {

    ValidateCategory category();

    /**
     * @return the checks of the category, in the order they run
     */
    List<ValidateType> validateTypes();

    /**
     * Runs the check the job stands for and leaves its state (and error) on the job.
     */
    void validate(ValidateContext context, ValidateJob job);
}
