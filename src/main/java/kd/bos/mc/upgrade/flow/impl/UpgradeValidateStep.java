/*
 * Runs the pre-upgrade validation step. Moving forward requires a validation status of success or
 * warning, and then UpgradeValidateHelper's check for the environment. Moving back is refused
 * while the page cache holds a ValidateTag. The step adds the task id to the parameters and, when
 * its parameters are removed, also clears the data-center, upgrade-option and custom-option
 * parameters set in earlier steps.
 */
package kd.bos.mc.upgrade.flow.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.upgrade.flow.service.UpgradeValidateHelper;

/**
 * @Description 升级前校验
 */
public class UpgradeValidateStep extends AbstractStep {
    @Override
    public boolean canNext() {
        // String.valueOf turns a null status into "null", which matches neither accepted code, so
        // an empty status blocks the step.
        String status = String.valueOf(getView().getModel().getValue("status"));
        if (!StringUtils.equals(status, ValidateStatus.SUCCESS.getCode()) && !StringUtils.equals(status, ValidateStatus.WARNING.getCode())) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("升级校验未通过，无法进行升级。", "UpgradeValidateStep_0", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        long envId = (Long) getView().getModel().getValue("envid");
        return UpgradeValidateHelper.validate(getParentView(), envId);
    }

    @Override
    public boolean canPrevious() {
        IPageCache cache = getParentView().getService(IPageCache.class);
        String tag = cache.get("ValidateTag");
        if (StringUtils.isNotBlank(tag)) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("升级校验任务已开始，稍后再操作。", "UpgradeValidateStep_1", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void addParams() {
        super.addParams();
        DynamicObject task = getView().getModel().getDataEntity(true);
        addCustomParam("taskId", String.valueOf(task.getPkValue()));
    }

    @Override
    public void removeParams() {
        super.removeParams();
        removeCustomParam("dcIds");
        removeCustomParam("upgradeOption");
        removeCustomParam("cus_options");
    }

    @Override
    public String getPreviousTab() {
        return "step_option";
    }

    @Override
    public String getNextTab() {
        return "step_upgrade";
    }
}
