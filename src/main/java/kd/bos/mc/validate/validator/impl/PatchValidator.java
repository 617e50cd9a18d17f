/*
 * Checks a parsed patch before upgrade. validate routes each job by its type number to one of four
 * checks, which read the PatchInfo and patch type held by the shared ValidateContext and end the
 * job with a single success or error call. The checks are: whether the patch carries any content,
 * whether each product's format type or format version is supported, a version check delegated to
 * UpgradeValidateHelper, and whether installed data-center versions meet the patch's dependencies.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.core.env.version.ProductType;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.flow.service.UpgradeValidateHelper;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.upgrade.sep.VersionComparatorFactory;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.mc.version.VersionRecordService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class PatchValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(2);
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(3);
        validateTypes.add(new ValidateType(5));
        validateTypes.add(new ValidateType(6));
        validateTypes.add(new ValidateType(7));
        validateTypes.add(new ValidateType(8));

        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        // The type number must not be null, because a switch on a null String throws
        // NullPointerException; any number outside the four cases passes the job.
        String number = job.getTypeNumber();
        switch (number) {
            case "patch_content":
                contentValidate(context, job);
                break;
            case "patch_profile":
                profileValidate(context, job);
                break;
            case "patch_version":
                versionValidate(context, job);
                break;
            case "version_depend":
                versionDependValidate(context, job);
                break;
            default:
                this.success(job);
                break;
        }
    }

    private void contentValidate(ValidateContext context, ValidateJob job) {
        PatchInfo patchInfo = context.getPatchInfo();
        // CollectionUtils and MapUtils treat null as empty, so a missing jar list, static-resource
        // map or dms list counts as absent. The job fails with MC-003-001 only when all three are
        // absent; any one of them present is enough to pass.
        boolean isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());
        boolean judge = !isIncludeJar && !isIncludeStaticRs && !isIncludeDms;
        if (judge) {
            ErrorCode errorCode = new ErrorCode("MC-003-001",
                    ResManager.loadKDString("未在补丁中解析到需要升级的内容，请检查相关补丁版本", "PatchValidator_0",
                            "bos-mc-upgrade", new Object[0]));
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void profileValidate(ValidateContext context, ValidateJob job) {
        int patchType = context.getPatchType();
        Map<String, ProductInfo> productInfoMap = context.getPatchInfo().getProductInfo();
        // The overload returns the upper-cased names of failing products. They are joined with
        // commas, so failures for abc and xyz read ABC,XYZ in the MC-003-002 message.
        List<String> errorProduct = profileValidate(patchType, productInfoMap);
        if (!errorProduct.isEmpty()) {
            ErrorCode errorCode = new ErrorCode("MC-003-002",
                String.format(ResManager.loadKDString("产品【%s】:解析补丁出错",
                    "PatchValidator_1", "bos-mc-upgrade", new Object[0]),
                    StringUtils.join(errorProduct.toArray(), ",")));
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void versionValidate(ValidateContext context, ValidateJob job) {
        // A problem comes back as a non-null ErrorCode, which is passed on unchanged; null means
        // the version check passed.
        ErrorCode errorCode = UpgradeValidateHelper.validateVersion(context);
        if (errorCode != null) {
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void versionDependValidate(ValidateContext context, ValidateJob job) {
        int patchType = context.getPatchType();
        // Patches whose type code equals that of PatchType(0) skip dependency checking entirely.
        if (patchType == new PatchType(0).getCode()) {
            this.success(job);
            return;
        }

        PatchInfo patchInfo = context.getPatchInfo();
        // 补丁依赖产品信息
        Map<String, ProductInfo> productInfo = patchInfo.getProductInfo();
        // 数据中心版本
        Map<Long, Map<String, String>> dcVersions =
            VersionRecordService.getMapCurrVersions(new HashSet<>(context.getDcIds()));
        // The comparator is chosen from two flags: whether the patch is not full, and whether its
        // type code matches that of PatchType 6, 8 or 5. dcVersions is keyed by data-center ID,
        // with duplicate IDs removed through the HashSet, and supplies the installed versions.
        boolean isIncrement = !patchInfo.isFullPatch();
        boolean isExclusive = patchType == new PatchType(6).getCode()
            || patchType == new PatchType(8).getCode()
            || patchType == new PatchType(5).getCode();
        VersionComparatorFactory factory = new VersionComparatorFactory(isIncrement, isExclusive);
        SepVersionComparator comparator = factory.getComparator(productInfo, dcVersions);
        // 补丁依赖校验，并返回数据中心依赖版本
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();
        // A non-empty result means at least one data center lacks a required version. dependInOne
        // collapses that per-data-center map into one product-to-version map for the message.
        if (MapUtils.isNotEmpty(dependVersion)) {
            Map<String, String> inOne = comparator.dependInOne(dependVersion);
            String message;
            // A dependency on cosmic_mc takes precedence: the message then names only the required
            // MC version and leaves out any other dependency in the map.
            if (inOne.containsKey("cosmic_mc")) {
                String desc = inOne.get("cosmic_mc");
                message = String.format(
                        ResManager.loadKDString("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s", "PatchValidator_2",
                                "bos-mc-upgrade", new Object[0]), desc);
            } else {
                // Each other dependency becomes one entry with its product upper-cased, so abc
                // requiring 1.2 is shown as ABC with 1.2. Entries are joined by a newline followed
                // by a carriage return.
                String dependStr = inOne.entrySet().stream()
                    .map(e -> String.format(
                        ResManager.loadKDString("依赖产品：%1$s -> 依赖版本号：%2$s", "PatchValidator_3", "bos-mc-upgrade", new Object[0]),
                        e.getKey().toUpperCase(), e.getValue()))
                    .collect(Collectors.joining("\n\r"));
                message = String.format(
                        ResManager.loadKDString("检测到本次升级补丁存在依赖, 请选择依赖补丁进行升级:%s\n", "PatchValidator_4",
                                "bos-mc-upgrade", new Object[0]), dependStr);
            }

            ErrorCode errorCode = new ErrorCode("MC-003-005", message);
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    /**
     * 补丁产品校验
     *
     * @param patchType      补丁类型
     * @param productInfoMap 产品信息
     * @return 校验失败的产品名称
     */
    private List<String> profileValidate(int patchType, Map<String, ProductInfo> productInfoMap) {
        // Checks each product on its own and collects the upper-cased names of those that fail;
        // the list is sized to the map, which is the most it can hold.
        List<String> errorProducts = new ArrayList<>(productInfoMap.size());
        for (Map.Entry<String, ProductInfo> entry : productInfoMap.entrySet()) {
            String productName = entry.getKey().toUpperCase();
            ProductInfo productInfo = entry.getValue();
            String formatType = productInfo.getFormatType();
            // A non-blank format type decides alone: the product passes only if that type is
            // listed in ProductType.SUPPORT_PATCH_TYPE, and the format version is then not
            // examined.
            if (StringUtils.isNotBlank(formatType)) {
                if (!ProductType.SUPPORT_PATCH_TYPE.contains(formatType)) {
                    errorProducts.add(productName);
                }
                continue;
            }
            String formatVer = productInfo.getFormatVer();
            // Without a format type, a blank format version, or the literal text null in any
            // letter case, fails the product.
            if (StringUtils.isBlank(formatVer) || StringUtils.equalsIgnoreCase(formatVer, "null")) {
                errorProducts.add(productName);
                continue;
            }

            // Under the PatchType(0) type code any present format version passes; other patch
            // types need it listed in SepKdpkgsUtils.SUPPORT_SEP_FORMAT_VER_LIST.
            boolean supportSep =
                    patchType == new PatchType(0).getCode()
                    || SepKdpkgsUtils.SUPPORT_SEP_FORMAT_VER_LIST.contains(formatVer);
            if (!supportSep) {
                errorProducts.add(productName);
            }
        }
        return errorProducts;
    }
}
