/*
 * Drives the options tab of a multi-tab patch upgrade wizard: it checks the selected datacenters,
 * patch and environment before the user may move on, then passes the chosen options to the parent
 * view as custom parameters. The methods canNext, validateBeforeUpgrade, oemMutexCheck,
 * validateDepends, dbKeyCheck and validateVersion form one chain; the first check that fails shows
 * its own notification and ends the chain. The chain reads the page cache keys "patchType",
 * "productInfo", "path" and "isIncrement", so these must already be in the cache when canNext
 * runs. When "validate_before_upgrade" is ticked, the in-step checks are skipped and getNextTab
 * sends the wizard to "step_validate" instead of "step_upgrade".
 */
package kd.bos.mc.upgrade.flow.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.flow.service.UpgradeValidateHelper;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.upgrade.sep.UpgradeVersionsComparator;
import kd.bos.mc.upgrade.sep.VersionComparatorFactory;
import kd.bos.mc.upgrade.validator.DbkeyValidator;
import kd.bos.mc.upgrade.validator.OEMExclusionValidator;
import kd.bos.mc.upgrade.version.DBVersionFetcher;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

import org.apache.commons.collections.MapUtils;

public class UpgradeOptionStep extends AbstractStep {

    @Override
    public boolean canNext() {
        DynamicObject optionEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");
        if (datacenters == null || datacenters.isEmpty()) {
            getParentView().showTipNotification(ResManager.loadKDString("请先选择数据中心。",
                    "UpgradeOptionStep_0", "bos-mc-upgrade"));
            return false;
        }

        // The && short-circuits, so the environment and patch checks in validateBeforeUpgrade run
        // before the helper's entity validation, and only if they pass.
        return validateBeforeUpgrade(optionEntity, datacenters) && UpgradeValidateHelper.validate(getParentView(), optionEntity);
    }

    @Override
    public void addParams() {
        super.addParams();

        DynamicObject optionEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");
        // Nothing is added for an empty selection, so "dcIds" and "datacenters" are only set when
        // at least one datacenter is chosen.
        setDatacenterParams(datacenters);

        Map<String, String> upgradeOptions = getUpgradeOptions(optionEntity);
        // Every property of the option entity is offered to the service, and the resulting
        // key/value map is sent as one JSON string under "upgradeOption".
        addCustomParam("upgradeOption", JSON.toJSONString(upgradeOptions));
        addCustomParam("upgrade_appstore", optionEntity.getString("upgrade_appstore"));
        addCustomParam("upgrade_datacenter", optionEntity.getString("upgrade_datacenter"));

        String cusOptions = optionEntity.getString("cus_options");
        addCustomParam("cus_options", cusOptions);
    }

    @Override
    public void removeParams() {
        super.removeParams();
        // Besides the base parameters, these five keys are dropped from the parent's custom
        // parameters.
        removeCustomParam("upgradeType");
        removeCustomParam("upgradeMode");
        removeCustomParam("path");
        removeCustomParam("product");
        removeCustomParam("productInfo");
    }

    @Override
    public void activeTab(String activeTab) {
        //设置完选项后，保存实体信息，并将参数传递到父视图
        getView().invokeOperation("save");
        // The save comes first, then this view's pending actions go to the parent, and only then
        // does the tab switch.
        getParentView().sendFormAction(getView());
        super.activeTab(activeTab);
    }

    @Override
    public String getPreviousTab() {
        return "step_patch";
    }

    @Override
    public String getNextTab() {

        // The flag is read from the model rather than the saved entity, so the current unsaved
        // checkbox value decides both the next tab and the caption.
        boolean validateBeforeUpgrade = isValidateBeforeUpgrade();

        Tab tab = getParentView().getControl("tab");
        List<Control> items = tab.getItems();
        updateTabCaption(validateBeforeUpgrade, items);

        return validateBeforeUpgrade ? "step_validate" : "step_upgrade";
    }

    private void setDatacenterParams(DynamicObjectCollection datacenters) {
        if (datacenters == null || datacenters.isEmpty()) {
            return;
        }
        int size = datacenters.size();
        List<String> dcIds = new ArrayList<>(size);
        List<Long> datacenterIds = new ArrayList<>(size);
        for (DynamicObject datacenter : datacenters) {
            // Each row holds the datacenter id under "fbasedataid_id"; ids 101 and 102 yield
            // "dcIds" = "101,102" and "datacenters" = "[101,102]".
            long datacenterId = datacenter.getLong("fbasedataid_id");
            datacenterIds.add(datacenterId);
            dcIds.add(String.valueOf(datacenterId));
        }

        addCustomParam("dcIds", String.join(",", dcIds));
        addCustomParam("datacenters", JSON.toJSONString(datacenterIds));
    }

    private void updateTabCaption(boolean validateBeforeUpgrade, List<Control> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (Control item : items) {
            if (!(item instanceof TabPage)) {
                continue;
            }
            TabPage tabPage = (TabPage) item;
            // Only the first tab page keyed "step_validate" is relabelled, and its caption marks
            // it as skipped when pre-upgrade validation is off.
            if (StringUtils.equals(tabPage.getKey(), "step_validate")) {
                String text = validateBeforeUpgrade
                        ? ResManager.loadKDString("升级校验", "UpgradeOptionStep_1", "bos-mc-upgrade")
                        : ResManager.loadKDString("升级校验（跳过）", "UpgradeOptionStep_2", "bos-mc-upgrade");

                tabPage.setText(new LocaleString(text));
                // Pushes the caption change to the parent view, which owns the tab control.
                getView().sendFormAction(getParentView());
                break;
            }

        }
    }

    private Map<String, String> getUpgradeOptions(DynamicObject optionEntity) {
        // The capacity is only an initial size; the service decides what, if anything, is stored
        // for each field key.
        Map<String, String> upgradeOptions = new HashMap<>(17);
        DataEntityPropertyCollection properties = optionEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldKey = property.getName();
            UpgradeOptionService.setUpgradeConfValue(upgradeOptions, fieldKey, optionEntity.get(fieldKey));
        }

        return upgradeOptions;
    }

    private boolean validateBeforeUpgrade(DynamicObject optionEntity, DynamicObjectCollection datacenters) {
        boolean validateBeforeUpgrade = optionEntity.getBoolean("validate_before_upgrade");
        // With the flag set, all checks here are skipped and getNextTab routes the wizard to the
        // validate tab instead.
        if (validateBeforeUpgrade) {
            return true;
        }

        IFormView parentView = getParentView();
        DynamicObject currentOption = getView().getModel().getDataEntity(true);
        long pkId = currentOption.getLong("id");
        // When the entity id equals this fixed id, the environment id comes from the form's
        // "envId" custom parameter instead of the entity's "envid" field.
        long envId = pkId != 1559560200514451456L
                ? currentOption.getLong("envid")
                : ((Long) getView().getFormShowParameter().getCustomParam("envId"));
        // Zero means no environment could be resolved, so the step stops with an error before any
        // environment-based check.
        if (envId == 0) {
            parentView.showErrorNotification(ResManager.loadKDString("获取集群信息异常。",
                    "UpgradeOptionStep_8", "bos-mc-upgrade"));
            return false;
        }

        boolean isAppstoreUpgrade = currentOption.getBoolean("upgrade_appstore");
        if (isAppstoreUpgrade) {
            // The app store machine check only runs when an app store upgrade is requested; a
            // non-null error code blocks the step and its message is shown.
            ErrorCode errorCode = UpgradeValidateHelper.validateMachine(envId, "machine_appstore", 4);
            if (errorCode != null) {
                parentView.showErrorNotification(errorCode.getMessage());
                return false;
            }
        }

        // The order matters: each check reports its own failure, and later, more costly version
        // checks are not reached once an earlier one fails.
        return oemMutexCheck(envId)
                && UpgradeValidateHelper.validate(parentView, envId)
                && validateDepends(datacenters)
                && dbKeyCheck(datacenters)
                && validateVersion(currentOption, envId, datacenters);
    }

    private boolean validateDepends(DynamicObjectCollection datacenters) {
        PatchType patchType = JSON.parseObject(getPageCache().get("patchType"), PatchType.class);
        // Patch type code 0 is the whole-package patch, which the dependency check skips.
        if (patchType.getCode() == new PatchType(0).getCode()) {
            // 整包补丁不做此校验
            return true;
        }

        JSONObject productInfo = JSON.parseObject(getPageCache().get("productInfo"));

        // 获取当前所选数据中心的版本
        Map<Long, Map<String, String>> currSelectDcVersions = getCurrSelectDcVersions(datacenters);

        boolean isIncrement = isIncrement();
        boolean isExclusive = isExclusivePatch(patchType);
        // The comparator is chosen from two flags: whether the upgrade is incremental and whether
        // the patch type is one of the exclusive codes.
        VersionComparatorFactory factory = new VersionComparatorFactory(isIncrement, isExclusive);
        SepVersionComparator comparator = factory.getComparator(productInfo, currSelectDcVersions);
        // The result holds unmet dependencies per datacenter; a null or empty map means every
        // dependency is met and the step may proceed.
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();
        if (!MapUtils.isNotEmpty(dependVersion)) {
            return true;
        }
        // The per-datacenter results are merged into one product-to-version map for the message.
        Map<String, String> inOne = comparator.dependInOne(dependVersion);

        String message;
        // An MC dependency takes precedence: the message then asks only for the MC upgrade and
        // lists no other products.
        if (inOne.containsKey("cosmic_mc")) {
            String desc = inOne.get("cosmic_mc");
            message = String.format(ResManager.loadKDString("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s。",
                    "UpgradeOptionStep_3", "bos-mc-upgrade"), desc);
        } else {
            // Each entry becomes one line with the product key in upper case, so {"bos": "5.0"}
            // gives "依赖产品：BOS -> 依赖版本号：5.0"; lines are joined with "\n\r".
            String dependStr = inOne.entrySet().stream()
                    .map(e -> String.format(ResManager.loadKDString("依赖产品：%1$s -> 依赖版本号：%2$s",
                            "UpgradeOptionStep_4", "bos-mc-upgrade"), e.getKey().toUpperCase(), e.getValue()))
                    .collect(Collectors.joining("\n\r"));

            message = String.format(ResManager.loadKDString("检测到本次升级补丁存在依赖, 请选择依赖补丁进行升级:\n%s。",
                    "UpgradeOptionStep_6", "bos-mc-upgrade"), dependStr);
        }

        getParentView().showTipNotification(message);

        return false;
    }

    private boolean validateVersion(DynamicObject currentOption, long clusterId, DynamicObjectCollection datacenters) {
        PatchType patchType = JSON.parseObject(getPageCache().get("patchType"), PatchType.class);
        int patchTypeCode = patchType.getCode();
        if (patchTypeCode == new PatchType(0).getCode()) {
            // 整包补丁，不做版本校验
            return true;
        }
        JSONObject productInfo = JSON.parseObject(getPageCache().get("productInfo"));
        Map<String, ProductInfo> products = new HashMap<>(productInfo.size());
        for (Map.Entry<String, Object> entry : productInfo.entrySet()) {
            // Product keys are lower-cased, so a cached key "BOS" is stored as "bos" in the map
            // passed to the comparator.
            String prodNum = entry.getKey().toLowerCase();
            JSONObject detail = ((JSONObject) entry.getValue());
            String versions = detail.getString("ver");
            String prodName = detail.getString("name");
            ProductInfo info = new ProductInfo.Builder(prodNum, prodName, versions, "").build();

            // 此类补丁需加载ptc文件
            if (patchTypeCode == new PatchType(8).getCode()) {
                String path = detail.getString("path");
                PtcList ptcList = PatchXmlUtil.loadPtcList(path);
                info.setPtcList(ptcList);
            }
            products.put(prodNum, info);
        }

        Set<Long> dcIds = datacenters.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        UpgradeVersionsComparator comparator = new UpgradeVersionsComparator(clusterId, dcIds, products);

        boolean isAppstoreUpgrade = currentOption.getBoolean("upgrade_appstore");
        // The app store and datacenter version checks are independent; when both flags are set,
        // both run, the app store check first.
        if (isAppstoreUpgrade) {
            ErrorCode errorCode = UpgradeValidateHelper.validateAppVersion(comparator, patchTypeCode);
            if (errorCode != null) {
                getParentView().showErrorNotification(errorCode.getMessage());
                return false;
            }
        }

        boolean isDmUpgrade = currentOption.getBoolean("upgrade_datacenter");
        if (isDmUpgrade) {
            ErrorCode errorCode = UpgradeValidateHelper.validateDcVersion(comparator, patchTypeCode);
            if (errorCode != null) {
                getParentView().showErrorNotification(errorCode.getMessage());
                return false;
            }
        }

        return true;
    }

    private boolean isValidateBeforeUpgrade() {
        // The model value is unboxed directly, so the field must hold a Boolean.
        return (boolean) getView().getModel().getValue("validate_before_upgrade");
    }

    /**
     * 获取当前所选中数据中心中的真实产品版本。
     * 将MC记录的版本与数据库中的版本合并，两者都有时取较低的版本。
     * @param datacenters 选中数据中心
     * @return 数据中心产品版本map，key：数据中心id，value：产品版本
     */
    private Map<Long, Map<String, String>> getCurrSelectDcVersions(DynamicObjectCollection datacenters) {
        // Collecting into a set removes duplicate datacenter ids before both version sources are
        // queried.
        Set<Long> dcIds = datacenters.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Map<Long, Map<String, String>> mcVersions = VersionRecordService.getMapCurrVersions(dcIds);
        Map<Long, Map<String, String>> cosmicVersions = DBVersionFetcher.fetchVersion(dcIds);

        Map<Long, Map<String, String>> currencyDcVersions = new HashMap<>(dcIds.size());
        for (Long dcId : dcIds) {
            Map<String, String> mcVersion = mcVersions.get(dcId);
            Map<String, String> cosmicVersion = cosmicVersions.get(dcId);

            // Products from both sources are combined, so a product known to only one source still
            // gets a version.
            Set<String> mcVerSet = mcVersion.keySet();
            Set<String> prods = new HashSet<>(mcVerSet);
            prods.addAll(mcVerSet);
            prods.addAll(cosmicVersion.keySet());

            Map<String, String> versions = new HashMap<>(mcVersion.size());
            for (String prod : prods) {
                String mcVer = mcVersion.get(prod);
                String cosmicVer = cosmicVersion.get(prod);
                // A blank MC version takes the database version, which may itself be null, and a
                // blank database version takes the MC version.
                if (StringUtils.isBlank(mcVer)) {
                    versions.put(prod, cosmicVer);
                    continue;
                }

                if (StringUtils.isBlank(cosmicVer)) {
                    versions.put(prod, mcVer);
                    continue;
                }

                // With both present the lower one wins: database "5.0.2" and MC "5.0.1" compare
                // greater than zero, so "5.0.1" is kept.
                versions.put(prod, Tools.compareVersion(cosmicVer, mcVer) > 0 ? mcVer : cosmicVer);
            }

            currencyDcVersions.put(dcId, versions);
        }

        return currencyDcVersions;
    }

    private boolean oemMutexCheck(long envId) {
        IPageCache cache = getPageCache();
        // The selected patch paths are cached as a JSON array of strings under "path".
        List<String> paths = JSON.parseArray(cache.get("path"), String.class);
        PatchType patchType = JSON.parseObject(cache.get("patchType"), PatchType.class);
        boolean result = true;
        boolean wholePatch = (patchType.getCode() == new PatchType(0).getCode());
        OEMExclusionValidator validator = OEMExclusionValidator.get(envId, paths, wholePatch);
        // A patch fails when it is from a different region or does not match the system's existing
        // patch format, and both cases show the same message.
        if (!validator.isSameRegion() || !validator.match()) {
            result = false;
            getParentView().showErrorNotification(
                    ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包。", "UpgradeOptionStep_7", "bos-mc-upgrade"));

        }

        return result;
    }

    private boolean dbKeyCheck(DynamicObjectCollection datacenters) {
        boolean result = true;
        IPageCache cache = getPageCache();
        List<String> paths = JSON.parseArray(cache.get("path"), String.class);

        List<Long> dcIds = datacenters.stream()
                .map(p -> p.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        DbkeyValidator dbkeyValidator = DbkeyValidator.get(paths, dcIds);

        try {
            // check signals failure by throwing, and the exception's message is shown to the user
            // as the error text.
            dbkeyValidator.check();
        } catch (Exception e) {
            result = false;
            getParentView().showErrorNotification(e.getMessage());
        }

        return result;
    }

    private boolean isIncrement() {
        String increment = getPageCache().get("isIncrement");
        // Only the cached string "1" counts as incremental; a missing key or any other value gives
        // false.
        return StringUtils.equals(increment, "1");
    }

    private boolean isExclusivePatch(PatchType patchType) {
        int code = patchType.getCode();
        // Patch type codes 5, 6 and 8 are treated as exclusive patches when the dependency
        // comparator is built.
        return code == new PatchType(6).getCode() || code == new PatchType(8).getCode() || code == new PatchType(5).getCode();
    }
}
