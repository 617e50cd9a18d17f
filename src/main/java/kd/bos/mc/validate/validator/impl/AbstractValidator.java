package kd.bos.mc.validate.validator.impl;

import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;

/**
 * Sets the outcome of a validate job: passed, failed or passed with a warning.
 */
public abstract class AbstractValidator {

    protected void success(ValidateJob job) {
        job.setState(ValidateStatus.SUCCESS.getCode());
    }

    protected void error(ValidateJob job, ErrorCode errorCode) {
        job.setState(ValidateStatus.FAILED.getCode());
        job.setErrorCode(errorCode);
    }

    protected void warning(ValidateJob job, ErrorCode errorCode) {
        job.setState(ValidateStatus.WARNING.getCode());
        job.setErrorCode(errorCode);
    }
}
