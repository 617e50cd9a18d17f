/*
 * Checks the patch's upgrade records against the app, static-resource and data-center targets, and
 * reports any problem found by UpgradeRecordService as a warning rather than an error. validate
 * first drops cases with nothing to check and builds a product-number-to-version map from the
 * patch. It then routes the job by type number to one of three checks, each gated first by an
 * on/off flag from the context's execute steps.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

public class RecordValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(7);
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(3);
        validateTypes.add(new ValidateType(17));
        validateTypes.add(new ValidateType(18));
        validateTypes.add(new ValidateType(19));
        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        final int patchType = context.getPatchType();
        // Patches with the PatchType(0) type code, and patches with a null or empty record set,
        // pass without any record lookup.
        if (patchType == new PatchType(0).getCode()) {
            this.success(job);
            return;
        }
        Set<String> records = context.getPatchInfo().getRecords();
        if (records == null || records.isEmpty()) {
            this.success(job);
            return;
        }

        // 调用参数
        Map<String, String> executeSteps = context.getExecuteSteps();
        String number = job.getTypeNumber();
        Map<String, ProductInfo> productInfo = context.getPatchInfo().getProductInfo();
        // Keys are product numbers and values are versions. Collectors.toMap throws
        // IllegalStateException if two products share a number, and NullPointerException on a null
        // version.
        Map<String, String> products = productInfo.values().stream()
            .collect(Collectors.toMap(ProductInfo::getNumber, ProductInfo::getVersion));
        switch (number) {
            case "upgrade_app_records":
                appUpgradeRecordsValidate(context, job, executeSteps, products, records, patchType);
                break;
            case "upgrade_rs_records":
                rsUpgradeRecordsValidate(context, job, executeSteps, products, records, patchType);
                break;
            case "upgrade_dc_records":
                dcUpgradeRecordsValidate(context, job, executeSteps, products, records, patchType);
                break;
            default:
                this.success(job);
                break;
        }
    }

    private void appUpgradeRecordsValidate(ValidateContext context, ValidateJob job,
                                           Map<String, String> executeSteps,
                                           Map<String, String> products,
                                           Set<String> records,
                                           int patchType) {

        // Boolean.parseBoolean yields true only for the text true in any letter case. A missing
        // mc.upgrade.appstore step, or any other value, skips the check and passes the job.
        boolean appUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.appstore"));
        if (!appUpgrade) {
            this.success(job);
            return;
        }

        long clusterId = context.getClusterId();
        // App and static-resource records are checked per cluster and told apart by the app or rs
        // kind string; a non-null ErrorCode becomes a warning.
        ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(clusterId, products, records, "app", patchType);
        if (errorCode != null) {
            this.warning(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void rsUpgradeRecordsValidate(ValidateContext context, ValidateJob job,
                                          Map<String, String> executeSteps,
                                          Map<String, String> products,
                                          Set<String> records,
                                          int patchType) {
        // Same flag rule as the app check, but read from mc.upgrade.staticresource.
        boolean staticRsUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.staticresource"));
        if (!staticRsUpgrade) {
            this.success(job);
            return;
        }

        long clusterId = context.getClusterId();
        ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(clusterId, products, records, "rs", patchType);
        if (errorCode != null) {
            this.warning(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void dcUpgradeRecordsValidate(ValidateContext context, ValidateJob job,
                                          Map<String, String> executeSteps,
                                          Map<String, String> products,
                                          Set<String> records,
                                          int patchType) {
        // Gated by mc.upgrade.datacenter. Unlike the other two checks, records are checked against
        // the selected data-center IDs rather than the cluster, through the overload that takes no
        // kind string.
        boolean dmUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.datacenter"));
        if (!dmUpgrade) {
            this.success(job);
            return;
        }

        List<Long> dcIds = context.getDcIds();
        ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(dcIds, products,
                records, patchType);
        if (errorCode != null) {
            this.warning(job, errorCode);
        } else {
            this.success(job);
        }
    }
}
