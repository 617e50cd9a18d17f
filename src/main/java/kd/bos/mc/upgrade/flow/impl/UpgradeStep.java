/*
 * Final wizard step. next reads the patch selection and options that earlier steps left in the
 * page cache, builds an UpgradeParam, starts a default or SEP upgrade through FlowControl, and
 * opens the progress form from the returned status. Going back leads to step_option.
 */
package kd.bos.mc.upgrade.flow.impl;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 * 执行升级: starts the upgrade of the patches and options the earlier steps left in the wizard's page cache, and
 * opens its progress form.
 */
public class UpgradeStep extends AbstractStep {

    @Override
    public String getPreviousTab() {
        return "step_option";
    }

    @Override
    public void next() {
        IPageCache cache = getPageCache();
        long envId = (Long) getParentView().getFormShowParameter().getCustomParam("envId");
        String dcIds = cache.get("dcIds");
        PatchType patchType = JSON.parseObject(cache.get("patchType"), PatchType.class);
        List<String> paths = JSON.parseArray(cache.get("path"), String.class);
        List<String> products = JSON.parseArray(cache.get("product"), String.class);
        Map<String, Object> steps = JSON.parseObject(cache.get("upgradeOption"));
        // Only the first selected path is used, so paths must hold at least one entry; products
        // are joined with commas, for example [a, b] gives "a,b".
        UpgradeParam param = new UpgradeParam(envId, dcIds, paths.get(0), String.join(",", products), steps);
        param.setUpgradeType(cache.get("upgradeType"));
        try {
            JSONObject status;
            // Code 0 runs the default upgrade from the parameters alone; any other code first
            // builds SEP patch info from the selected patches, the environment, the chosen data
            // centers and the root sign.
            if (patchType.getCode() == 0) {
                status = FlowControl.getFlowControl().defaultUpgrade(param);
            } else {
                param.setPatchInfo(UpgradeUtil.createSepPatchInfo(patchType.getSelectPatches(),
                        UpgradeUtil.getEnv4Upgrade(envId), UpgradeUtil.getDataCenters(envId, dcIds),
                        patchType.getRootSign(), false));
                status = FlowControl.getFlowControl().sepUpgrade(param);
            }
            UpgradeUtil.showUpgradeProgress(getParentView(), status);
        } catch (KDException | UpdateException e) {
            getParentView().showErrorNotification(e.getMessage());
        }
    }
}
