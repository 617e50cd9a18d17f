/*
 * Fails an upgrade when the patch's products carry a different prefix from the same enabled mutex
 * rule than product numbers already installed in a data center. It first requires
 * OEMExclusionValidator to report both a match and the same region, then loads the enabled rules
 * from mc_version_mutex_rule. For each selected data center it gathers installed product numbers
 * from mc_datacenter_versions, or from that data center's own metadata database if none are found.
 * The first rule conflict or metadata query failure ends the job with an error; otherwise the job
 * succeeds.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.service.DatacenterDbServiceHelper;
import kd.bos.mc.entity.VersionMutexRuleEntity;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.validator.OEMExclusionValidator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class VersionMutexValidator extends AbstractValidator implements IValidator {
    private static final Logger logger = LoggerBuilder.getLogger(VersionMutexValidator.class);
    /**
     * Value of the enable column that marks a mutex rule as active.
     */
    public static final String ENABLE = "1";

    @Override
    public ValidateCategory category() {
        return new ValidateCategory(6);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Collections.singletonList(new ValidateType(16));
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        PatchInfo patchInfo = context.getPatchInfo();
        boolean wholePatch = new PatchType(0).getCode() == context.getPatchType();
        OEMExclusionValidator validator = OEMExclusionValidator.get(context.getClusterId(), patchInfo, wholePatch);
        // If either check fails, no rules are read and the job ends with MC-008-004, whose message
        // says the patch format does not match the existing system's.
        if (validator.match() && validator.isSameRegion()) {
            DynamicObjectCollection versionMutexRules =
                QueryServiceHelper.query("mc_version_mutex_rule", "id,modetype,excludepackageprefix",
                                         new QFilter[]{new QFilter("enable", "=", ENABLE)});
            // With no enabled rule nothing can conflict, so the job passes without querying any
            // data center.
            if (versionMutexRules.isEmpty()) {
                this.success(job);
            } else {
                // 当前要升级的产品包名
                Set<String> productNames = context.getPatchInfo().getProductInfo().keySet();
                List<Long> dcIds = context.getDcIds();
                String sql = "select fproductnumber from t_bas_industry_version";
                // One query covers all selected data centers for product rows with isv kingdee.
                // The rows are split per data center below by comparing datacenterid, as a string,
                // with the ID.
                DynamicObjectCollection datacenterVersions = QueryServiceHelper.query("mc_datacenter_versions",
                    "productnumber,datacenterid",
                    new QFilter[]{new QFilter("isv", "=", "kingdee"), new QFilter("datacenterid",
                        "in", dcIds)});

                for (Long dcId : dcIds) {
                    // Rows with an empty product number are dropped.
                    Set<String> productNumbers =
                        datacenterVersions.stream().filter(d -> StringUtils.isNotEmpty(d.getString("productnumber"))
                                                               && d.getString("datacenterid").equals(dcId.toString()))
                                          .map((p) -> p.getString("productnumber")).collect(Collectors.toSet());
                    // This data center's sys.meta database is queried directly, with the sql text
                    // above, only when the shared table has nothing for it.
                    if (productNumbers.isEmpty()) {
                        try {
                            Set<String> fProductNumbers = DatacenterDbServiceHelper.query(dcId, "sys.meta", sql,
                                 (rs) -> rs.stream()
                                           .map((p) -> {
                                // The column is read under its upper-case name first and its
                                // lower-case name second, so either key spelling in the row works.
                                // Null values become empty strings, which are then filtered out.
                                Object o = Optional.ofNullable(p.get("FPRODUCTNUMBER")).orElseGet(() -> {
                                    return p.get("fproductnumber");
                                });
                                if (Objects.isNull(o)) {
                                    return "";
                                } else {
                                    return o.toString();
                                }
                            }).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
                            productNumbers.addAll(fProductNumbers);
                        } catch (Exception e) {
                            logger.error("升级-版本互斥校验,数据中心[{}]连接元数据库查询版本信息失败,请检查", dcId, e);
                            ErrorCode errorCode =
                                new ErrorCode("MC-008-002", ResManager.loadKDString("连接元数据库查询版本信息失败",
                                                                                    "VersionMutexValidator_1",
                                                                                    "bos-mc-upgrade", new Object[0]));
                            this.error(job, errorCode);
                            return;
                        }
                    }

                    // A data center with no product numbers from either source is skipped, and
                    // data centers after it are still examined.
                    if (productNumbers.isEmpty()) {
                        continue;
                    }

                    // Rules with an empty modetype are ignored. Both modetype and
                    // excludepackageprefix are comma-separated lists whose empty items are
                    // dropped, and a null exclude list means no exclusions.
                    for (DynamicObject versionMutexRule : versionMutexRules) {
                        String modeTypeArr = versionMutexRule.getString("modetype");
                        if (!StringUtils.isEmpty(modeTypeArr)) {
                            String excludePackagePrefix =
                                Optional.ofNullable(versionMutexRule.getString("excludepackageprefix")).orElse("");
                            List<String> excludePackagePrefixs =
                                Arrays.stream(excludePackagePrefix.split(",")).filter((p) -> {
                                    return !StringUtils.isEmpty(p);
                                }).collect(Collectors.toList());
                            List<String> modeTypes = Arrays.stream(modeTypeArr.split(",")).filter((p) -> {
                                return !StringUtils.isEmpty(p);
                            }).collect(Collectors.toList());

                            for (String modeType : modeTypes) {
                                // A prefix of the rule applies to this data center when any
                                // installed product number starts with it.
                                boolean isMatch = productNumbers.stream().anyMatch((p) -> {
                                    return p.startsWith(modeType);
                                });
                                if (isMatch) {
                                    // A conflict is a patch product, not starting with any exclude
                                    // prefix, that starts with another prefix of the same rule but
                                    // not this one. For example, with modetype a,b, installed ax
                                    // and patch product by, by starts with b but not a, so
                                    // MC-008-003 is raised naming what ModeTypeEnum gives for a.
                                    boolean isMutex = productNames.stream().filter((e) -> {
                                        return !this.includePrefix(excludePackagePrefixs, e);
                                    }).anyMatch((p) -> {
                                        return !p.startsWith(modeType) && this.includePrefix(modeTypes, p);
                                    });
                                    if (isMutex) {
                                        String systemName = VersionMutexRuleEntity.ModeTypeEnum.getNameByCode(modeType);
                                        logger.warn("当前集群为: {}升级-版本互斥校验,id: {} 互斥规则不匹配", systemName,
                                            versionMutexRule.getLong("id"));
                                        ErrorCode errorCode = new ErrorCode("MC-008-003",
                                            String.format(
                                                                                    ResManager.loadKDString(
                                                                                        "当前集群为%s,请确认版本是否正常",
                                                                                        "VersionMutexValidator_2",
                                                                                        "bos-mc-upgrade",
                                                                                        new Object[0]), systemName));
                                        this.error(job, errorCode);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached when every data center has been checked with no conflict and no query
                // failure.
                this.success(job);
            }
        } else {
            ErrorCode errorCode =
                new ErrorCode("MC-008-004", ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补"
                                                                    + "丁包。", "VersionMutexValidator_4", "bos-mc-upgrade", new Object[0]));
            this.error(job, errorCode);
        }
    }

    /**
     * Returns true when str starts with at least one of the prefixes; an empty list gives false.
     */
    private boolean includePrefix(List<String> prefixs, String str) {
        for (String prefix : prefixs) {
            if (str.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }
}
