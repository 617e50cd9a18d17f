/*
 * Runs the validation jobs of one category, usually on a worker thread since this is a Runnable.
 * It gets the category's validator from ValidatorHelper, walks the validator's declared types in
 * order, and picks the matching job for each type from the supplied list. Each matched job is
 * marked as validating through ValidateDispatcher and validated against the shared
 * ValidateContext. It is then passed to ValidateDispatcher.finishValidateJob with its cost and
 * finish time, even when validation throws.
 */
package kd.bos.mc.validate.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.servicehelper.TimeServiceHelper;

import org.slf4j.Logger;

/**
 * 校验任务的执行器
 */
public class ValidateActuator implements Runnable {

    private final static Logger LOG = LoggerBuilder.getLogger(ValidateActuator.class);
    ValidateContext context;
    String category;
    List<ValidateJob> jobs;

    public ValidateActuator(ValidateContext context, String category, List<ValidateJob> jobs) {
        this.context = context;
        this.category = category;
        this.jobs = jobs;
    }

    @Override
    public void run() {
        // 根据执行器的类目，获取校验器
        IValidator validator = ValidatorHelper.getValidator(this.category);
        List<ValidateType> validateTypes = validator.validateTypes();
        // A validator that declares no types ends the run at once, so none of the supplied jobs is
        // marked or finished.
        if (validateTypes == null || validateTypes.isEmpty()) {
            return;
        }
        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();
            // 获取当前类型的校验作业
            ValidateJob job = jobs.stream().filter(x -> StringUtils.equals(x.getTypeNumber(), typeNumber)).findFirst()
                    .orElse(null);
            if (job == null) {
                continue;
            }
            long jobId = job.getJobId();
            // 更新校验作业状态：校验中
            ValidateDispatcher.updateValidateState(jobId);
            long start = TimeServiceHelper.getTimeStamp();
            try {
                validator.validate(this.context, job);
            } catch (Throwable tx) {
                LOG.error(String.format(ResManager.loadKDString("校验作业“%1$s”异常。", "ValidateActuator_0", "bos-mc-upgrade",
                        new Object[0]), jobId), tx);
                ErrorCode errorCode = new ErrorCode("MC-000-000",
                        ResManager.loadKDString("校验异常，请查看详细日志", "ValidateActuator_1", "bos-mc-upgrade",
                                new Object[0]));
                error(job, errorCode);
            } finally {
                long end = TimeServiceHelper.getTimeStamp();
                // Cost is floored at 1, so a job that starts and ends on the same timestamp, e.g.
                // 1000 and 1000, records 1 rather than 0.
                job.setCostTime(Math.max(end - start, 1));
                // 设置完成时间
                job.setFinishTime(TimeServiceHelper.now());
                // 更新校验作业
                ValidateDispatcher.finishValidateJob(job);
            }
        }
    }


    /**
     * Only marks the job as failed in memory; run's finally block is what hands the job to
     * finishValidateJob.
     */
    private void error(ValidateJob job, ErrorCode errorCode) {
        job.setState(
                ValidateStatus.ERROR.getCode()
        );
        job.setErrorCode(errorCode);
    }


}
