/*
 * Patch-selection step. Moving next requires a positive selected-patch count and parsed patch info
 * in the context. Moving back clears that patch info. Validation failures go into the returned
 * result rather than reaching the caller as exceptions.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * 选择补丁实现
 */
public class SelectPatch extends AbstractPreUpgrade {

    public SelectPatch(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public PreUpgradeResult validateNext(Map<String, Object> conditions) {
        PreUpgradeResult result = super.validateNext(conditions);
        // 补丁个数
        int size = ObjectUtil.parseInt(conditions.get("patch_select_count"));
        // A count of zero or less fails here, before the patch info is checked.
        if (size <= 0) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("请选择要进行升级预处理的补丁。", "SelectPatch_0", "bos-mc-upgrade"));
            return result;
        }
        // The KDException thrown for missing patch info is caught just below, so its message ends
        // up in the result.
        try {
            PatchInfo patchInfo = this.context.getPatchInfo();
            if (Objects.isNull(patchInfo)) {
                ErrorCode error = new ErrorCode(String.valueOf(625),
                        ResManager.loadKDString("补丁解析错误，无法使用升级功能。", "ValidateContext_0", "bos-mc-upgrade"));
                throw new KDException(error);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public void next() {
        super.next();
    }

    @Override
    public void previous() {
        // With the patch info cleared, a later next validation fails until patch info is set in
        // the context again.
        context.setPatchInfo(null);
    }
}
