/*
 * Fills six entry grids from the environment's product versions, one grid per patch kind, with
 * field keys built from a prefix. afterCreateNewData asks UpgradeUtil for each kind's patch list,
 * and fill writes one row per patch.
 */
package kd.bos.mc.upgrade.flow;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 * The wizard's patch step (form mc_upgrade_patch): lists the warehouse's SEP patches per kind, one grid each.
 */
public class UpgradePatchListPlugin extends AbstractFormPlugin {

    private static final String[] FIELDS = {"path", "products", "name", "number", "version", "depends", "increment",
            "type"};

    @Override
    public void afterCreateNewData(EventObject e) {
        // The wizard passes envId as a Long; the cast and unboxing need it to be present.
        long envId = (Long) getView().getFormShowParameter().getCustomParam("envId");
        // The product versions are copied into a JSONObject because the UpgradeUtil lookups take
        // that type.
        JSONObject versions = new JSONObject();
        versions.putAll(EnvironmentService.getEnvironment(envId).getProductVersions());
        fill("v_", UpgradeUtil.getVPatchInfo(versions));
        fill("r_", UpgradeUtil.getRPatchInfo(versions));
        fill("eme_", UpgradeUtil.getEmePatchInfo(versions));
        fill("lang_", UpgradeUtil.getLangPatchInfo(versions));
        fill("cp_", UpgradeUtil.getCpPatchInfo(versions));
        fill("ptc_", UpgradeUtil.getPtcPatchInfo(versions));
    }

    private void fill(String prefix, List<JSONObject> patches) {
        for (JSONObject patch : patches) {
            int row = getModel().createNewEntryRow(prefix + "entity");
            for (String field : FIELDS) {
                // Each field is written to prefix+field and read from the same key of the patch,
                // except version, which is read from ver; for example, prefix r_ and field version
                // write patch.get("ver") to r_version of the new row.
                getModel().setValue(prefix + field, patch.get("version".equals(field) ? "ver" : field), row);
            }
        }
    }
}
