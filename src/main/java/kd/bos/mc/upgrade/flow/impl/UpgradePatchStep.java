/*
 * Runs the wizard step where the user picks the patch packages to upgrade. The active tab gives a
 * field prefix, and every check and parameter builder reads that tab's entry collection through
 * it. Tabs not in the map fall back to "whole_", the full-package case. canNext checks the
 * selection: at least one row, OEM format compatibility, one increment flag for non-full tabs, and
 * PTC/PTCM exclusivity on the ptc tab. addParams then turns the same selection into custom request
 * parameters: paths, products, per-product info, the increment flag, a serialized PatchType and
 * the custom package file list.
 */
package kd.bos.mc.upgrade.flow.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.upgrade.validator.OEMExclusionValidator;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

/**
 * @Description 选择补丁包
 */
public class UpgradePatchStep extends AbstractStep {
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradePatchStep.class);
    /**
     * Maps each tab key to the field-name prefix of that tab's entry grid, e.g. "tab_eme_patch" to
     * "eme_". It is unmodifiable after the static block.
     */
    private static final Map<String, String> PATCH_PREFIX;

    static {
        Map<String, String> builder = new HashMap<>();
        builder.put("tab_v_patch", "v_");
        builder.put("tab_r_patch", "r_");
        builder.put("tab_eme_patch", "eme_");
        builder.put("tab_lang_patch", "lang_");
        builder.put("tab_cp_patch", "cp_");
        builder.put("tab_ptc_patch", "ptc_");
        PATCH_PREFIX = Collections.unmodifiableMap(builder);
    }

    @Override
    public boolean canPrevious() {
        // Going back from patch selection is always refused.
        return false;
    }

    @Override
    public boolean canNext() {
        String prefix = getPatchPrefix();
        int[] selectRows = this.getSelectRows(prefix);
        if (selectRows == null || selectRows.length < 1) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("请选择需要升级的补丁。", "UpgradePatchStep_0", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        // 全量包兼容
        if (StringUtils.equals(prefix, "whole_")) {
            // Full packages skip the increment and type checks. Only OEM format compatibility is
            // verified, through the no-argument overload, which fixes the prefix to "whole_".
            if (!oemMutexCheck()) {
                getParentView().showTipNotification(ResManager
                        .loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包。"
                                , "UpgradePatchStep_3", "bos-mc-upgrade", new Object[0]));
                return false;
            }
            return true;
        }
        // Selected indexes are used as positions in this collection, so getSelectRows must return
        // positions in the same entry list for every prefix, including the ptc tree grid.
        DynamicObjectCollection entryEntities = getView().getModel().getDataEntity(true).
                getDynamicObjectCollection(prefix + "entity");
        Set<String> increments = new HashSet<>(selectRows.length);
        Set<String> types = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entryEntity = entryEntities.get(selectRow);
            String increment = entryEntity.getString(prefix + "increment");
            increments.add(increment);
            types.add(entryEntity.getString(prefix + "type"));
        }
        // Each row's increment flag goes into a set. Rows with "0" and "1" give size 2 and are
        // rejected, so every later step may read a single flag from the set.
        if (increments.size() != 1) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("暂不支持全量包和增量包同时执行。", "UpgradePatchStep_1", "bos-mc-upgrade", new Object[0]));
            return false;
        }

        // Re-runs the OEM check with the tab prefix. It re-reads the selection itself to collect
        // the selected paths.
        if (!oemMutexCheck(prefix)) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包。"
                            , "UpgradePatchStep_3", "bos-mc-upgrade", new Object[0]));
            return false;
        }

        // Only the ptc tab carries the PTC/PTCM type distinction, so the types set gathered above
        // matters only here.
        if (StringUtils.equals(prefix, "ptc_")) {
            return ptcmCheck(selectRows, types);
        }
        return true;
    }

    @Override
    public String getNextTab() {
        return "step_option";
    }


    @Override
    public void addParams() {
        super.addParams();
        // The header's upgrade type and mode are copied first. The patch parameters and cusOptions
        // follow, all built from the selection that canNext approved.
        DynamicObject patchEntity = getView().getModel().getDataEntity(true);
        String upgradeType = patchEntity.getString("upgradetype");
        addCustomParam("upgradeType", upgradeType);
        String upgradeMode = patchEntity.getString("upgrademode");
        addCustomParam("upgradeMode", upgradeMode);
        String prefix = getPatchPrefix();
        DynamicObjectCollection entities = patchEntity.getDynamicObjectCollection(prefix + "entity");
        addPatchParams(entities, prefix);
        setCusOption();
    }


    /**
     * 添加补丁数据到请求参数
     *
     * @param entities 表格数据
     * @param prefix   前缀
     */
    private void addPatchParams(DynamicObjectCollection entities, String prefix) {
        // Builds one entry per selected row in selection order. Full packages use the products
        // value as the product number and the whole name, with no dependencies and increment "0".
        // Other tabs use the number field and keep the name up to its first underscore, e.g.
        // "cosmic_1.0" gives "cosmic". A name with no underscore makes substring throw, because
        // indexOf returns -1.
        int[] selectRows = getSelectRows(prefix);
        int length = selectRows.length;
        List<String> paths = new ArrayList<>(length);
        List<String> products = new ArrayList<>(length);
        JSONObject productInfo = new JSONObject(length);
        Set<String> increments = new HashSet<>(length);
        Set<String> patchTypes = new HashSet<>(length);

        for (int selectRow : selectRows) {
            DynamicObject entity = entities.get(selectRow);
            paths.add(entity.getString(prefix + "path"));
            String product = entity.getString(prefix + "products");
            products.add(product);
            String prodName = entity.getString(prefix + "name");
            String number;
            String name;
            String depend;
            boolean isIncrement;
            if (StringUtils.equals(prefix, "whole_")) {
                number = product;
                name = prodName;
                depend = "";
                isIncrement = false;
                increments.add("0");
            } else {
                number = entity.getString(prefix + "number");
                name = prodName.substring(0, prodName.indexOf("_"));
                depend = entity.getString(prefix + "depends");
                String increment = entity.getString(prefix + "increment");
                isIncrement = StringUtils.equals(increment, "1");
                String patchType = entity.getString(prefix + "type");
                increments.add(increment);
                patchTypes.add(patchType);
            }
            String version = entity.getString(prefix + "version");
            String path = entity.getString(prefix + "path");
            // Rows with the same product number share one productInfo entry, so a later row
            // overwrites an earlier row's fields.
            createProductInfo(productInfo, number, name, version, path, depend, isIncrement);
        }
        addParams(paths, products, productInfo, increments, patchTypes, prefix);
    }

    /**
     * 添加其余参数到请求参数
     */
    private void addParams(List<String> paths, List<String> products, JSONObject productInfo,
                           Set<String> increments, Set<String> patchTypes, String prefix) {
        addCustomParam("path", JSON.toJSONString(paths));
        addCustomParam("product", JSON.toJSONString(products));
        addCustomParam("productInfo", JSON.toJSONString(productInfo));
        // Only the first flag is sent. This holds because canNext has limited non-full selections
        // to one flag, and full packages add only "0". An empty selection would make next() throw.
        addCustomParam("isIncrement", increments.iterator().next());
        setPatchType(prefix, patchTypes, products);
    }

    /**
     * Turns the prefix into a PatchType code and root sign. For example, "eme_" gives code 3 and
     * root "eme" with the selected products attached. Any other prefix, including "whole_", gives
     * code 0, an empty root sign and no selected patches.
     */
    private void setPatchType(String prefix, Set<String> patchTypes, List<String> products) {
        PatchType patchType;
        String rootSign = "";
        switch (prefix) {
            case "v_":
                rootSign = "v";
                patchType = new PatchType(2);
                patchType.setSelectPatches(products);
                break;
            case "r_":
                rootSign = "r";
                patchType = new PatchType(7);
                patchType.setSelectPatches(products);
                break;
            case "eme_":
                rootSign = "eme";
                patchType = new PatchType(3);
                patchType.setSelectPatches(products);
                break;
            case "lang_":
                rootSign = "lang";
                patchType = new PatchType(4);
                patchType.setSelectPatches(products);
                break;
            case "cp_":
                rootSign = "cp";
                patchType = new PatchType(5);
                patchType.setSelectPatches(products);
                break;
            case "ptc_":
                rootSign ="ptc";
                // ptcm 与 ptc 使用不同的补丁类型编码
                int code = StringUtils.equals(patchTypes.iterator().next(), "ptcm")
                ? 8 : 6;
                // After ptcmCheck the type set holds one value. "ptcm" selects code 8, and any
                // other value selects 6.
                patchType = new PatchType(code);
                patchType.setSelectPatches(products);
                break;
            default:
                patchType = new PatchType(0);
                break;
        }
        patchType.setRootSign(rootSign);
        addCustomParam("patchType", JSON.toJSONString(patchType));
    }

    /**
     * Sets cusOptions to the .zip/.jar files in the "cus" directory under the environment's app
     * store path, listed over SSH on the app store machine. Every early exit and every failure
     * sets an empty string, so the parameter is always present after addParams.
     */
    private void setCusOption() {
        long envId = (Long) getParentView().getFormShowParameter().getCustomParam("envId");
        String nginxServer = NginxUtils.getNginxServer(envId);
        // The listing is skipped entirely when dependency validation is closed, when the deploy is
        // lightweight, or when the environment has an nginx server.
        if (SystemParam.isCloseDependencyValidator() || SystemParam.isLightWeightDeploy()
                || StringUtils.isNotBlank(nginxServer)) {
            addCustomParam("cusOptions", "");
            return;
        }
        String sql = "select fappstoremachineid, fpath from t_mc_environment where fid = ?;";
        try (DataSet data = DB.queryDataSet("queryAppstoreConf", DBRoute.base, sql, new Object[]{envId})) {
            if (data == null || data.isEmpty()) {
                addCustomParam("cusOptions", "");
                return;
            }
            Row row = data.next();
            String appstorePath = row.getString("fpath");
            if (appstorePath.startsWith("file://")) {
                addCustomParam("cusOptions", "");
                return;
            }
            long machineId = row.getLong("fappstoremachineid");
            // A zero machine id leaves no host to connect to, so the remote listing is not
            // attempted.
            if (machineId == 0) {
                addCustomParam("cusOptions", "");
                return;
            }
            try {
                JschUtils jschUtils = JschFactory.getJschUtils(machineId);
                // Caps the SSH operation at 30 seconds, so an unreachable host cannot stall the
                // step indefinitely.
                jschUtils.setTimeout(30 * 1000);
                String cmd = "ls " + Tools.getPathString(appstorePath) + "cus";
                SCPUtils.ShellResult result = SCPUtils.execShell(jschUtils, cmd);
                if (SCPUtils.isResultOk(result) && StringUtils.isNotEmpty(result.getStd_out())) {
                    String fileListStr = result.getStd_out();
                    // Filters the ls output line by line. For example, "a.zip\nb.txt\n c.jar"
                    // becomes "a.zip,c.jar" after trimming and filtering.
                    String cusFiles = Arrays.stream(fileListStr.split("\n"))
                            .map(String::trim)
                            .filter(filename -> filename.endsWith(".zip") || filename.endsWith(".jar"))
                            .collect(Collectors.joining(","));
                    addCustomParam("cusOptions", cusFiles);
                } else {
                    addCustomParam("cusOptions", "");
                }
            } catch (Exception ex) {
                LOG.error("get cusOptions failed", ex);
                addCustomParam("cusOptions", "");
            }
        }
    }

    /**
     * 以产品编号为key，创建产品的信息json对象
     */
    private void createProductInfo(JSONObject productInfo, String number, String name, String version, String path, String depend, boolean isIncrement) {
        // Reuses the existing entry for a product number or creates it, so repeated numbers merge
        // into one object.
        JSONObject productItem = (JSONObject) productInfo.computeIfAbsent(number, k -> new JSONObject());
        productItem.put("ver", version);
        productItem.put("path", path);
        productItem.put("isIncrement", isIncrement);
        productItem.put("name", name);
        if (StringUtils.isBlank(depend)) {
            productItem.put("depends", new JSONObject());
        } else {
            // A blank depends value becomes an empty object. Otherwise it must parse as a JSON
            // object.
            productItem.put("depends", JSON.parseObject(depend));
        }
    }

    /**
     * 获取补丁包类型对应的前缀
     *
     * @return 补丁包前缀
     */
    private String getPatchPrefix() {
        Tab patchTab = getView().getControl("tab");
        String currentTab = patchTab.getCurrentTab();
        // Unknown or null tab keys map to "whole_", so the full-package tab needs no map entry.
        return Optional.ofNullable(PATCH_PREFIX.get(currentTab))
                .orElse("whole_");
    }

    /**
     * 获取选中的行
     */
    private int[] getSelectRows(String prefix) {
        // The ptc grid is read from the model, not from the grid control. Only rows whose
        // ptc_select box is checked and whose pid is 0 count. The index is seq minus one, clamped
        // at 0, so seq 3 gives index 2.
        if (StringUtils.equals(prefix, "ptc_")) {
            DynamicObjectCollection entryEntities = getView().getModel().getDataEntity(true).
                    getDynamicObjectCollection("ptc_entity");
            List<Integer> rows = new ArrayList<>(entryEntities.size());
            for (DynamicObject entryEntity : entryEntities) {
                boolean isSelect = entryEntity.getBoolean("ptc_select");
                long pid = entryEntity.getLong("pid");
                if (isSelect && pid == 0) {
                    int seq = Math.max(entryEntity.getInt("seq") - 1, 0);
                    rows.add(seq);
                }
            }
            int[] selectRows = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                selectRows[i] = rows.get(i);
            }
            return selectRows;
        }
        // Other tabs use the grid's own selection, named by the prefix plus "entity".
        EntryGrid entryGrid = this.getView().getControl(prefix + "entity");
        return entryGrid.getSelectRows();
    }

    private boolean oemMutexCheck() {
        return oemMutexCheck("whole_");
    }

    /**
     * Passes the environment, the selected paths, and whether these are full packages to the
     * validator. Both the same-region check and the format match must pass.
     */
    private boolean oemMutexCheck(String prefix) {
        Long envId = (Long) this.getParentView().getFormShowParameter().getCustomParam("envId");
        List<String> paths = getSelectedPatchPaths(prefix);
        OEMExclusionValidator validator =
                OEMExclusionValidator.get(envId, paths, "whole_".equals(prefix));
        return validator.isSameRegion() && validator.match();
    }

    /**
     * Rejects mixed PTC and PTCM selections, and any PTCM selection of more than one row. For
     * example, two "ptc" rows pass, while one "ptcm" row plus another row fails.
     */
    private boolean ptcmCheck(int[] selectRows, Set<String> types) {
        int size = types.size();
        if (size > 1) {
            getParentView().showTipNotification(ResManager
                    .loadKDString("不支持同时升级PTCM和PTC。", "UpgradePatchStep_4", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        if (size == 1) {
            String type = types.iterator().next();
            if (StringUtils.equals(type, "ptcm") && selectRows.length > 1) {
                getParentView().showTipNotification(ResManager
                        .loadKDString("不支持同时升级多个PTCM。", "UpgradePatchStep_5", "bos-mc-upgrade", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns each selected row's path field in selection order, for the OEM validator.
     */
    private List<String> getSelectedPatchPaths(String prefix) {
        List<String> paths = new LinkedList<>();
        int[] selectRows = this.getSelectRows(prefix);
        DynamicObject patchEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entities = patchEntity.getDynamicObjectCollection(prefix + "entity");
        for (int selectRow : selectRows) {
            DynamicObject entity = entities.get(selectRow);
            paths.add(entity.getString(prefix + "path"));
        }
        return paths;
    }

    /**
     * 根据tabKey获取补丁包类型对应的前缀
     *
     * @param key tabKey
     * @return 补丁包前缀
     */
    public static String getPatchPrefix(String key) {
        // Static form of the tab-to-prefix lookup for callers that hold only a tab key. It uses
        // the same "whole_" fallback.
        return Optional.ofNullable(PATCH_PREFIX.get(key)).orElse("whole_");
    }

}
