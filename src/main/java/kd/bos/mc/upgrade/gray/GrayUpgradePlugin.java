/*
 * Backs a gray-upgrade page with three tabs: a list of uploaded gray patches, the gray-capable
 * entries, and the gray history. When the form data is created it reads the gray release list,
 * keeps only entries whose package descriptors are gray patches, turns each into a JSON row and
 * loads those rows into the patch grid. Toolbar clicks either start a gray upgrade after several
 * checks, or ask the user to confirm finishing or cancelling gray for the selected gray-capable
 * row. Once the user confirms, confirmCallBack builds a GrayOperationHelper from that row and runs
 * the operation with refresh as its callback. The cluster id always comes from the "envId" custom
 * parameter and is parsed again on each use.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;
import kd.bos.mc.upgrade.validator.GrayPatchValidator;
import kd.bos.mc.upgrade.validator.Validator;
import kd.bos.mc.upgrade.validator.VersionValidator;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Registers itself for tab selection and for hyperlink clicks on two grids, so tabSelected and
 * hyperLinkClick receive those events along with the toolbar item clicks.
 */
public class GrayUpgradePlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * Tab keys compared in afterCreateNewData and tabSelected; the upgrade tab is compared
     * ignoring case there, but the switch in tabSelected matches exactly.
     */
    private static final String TAB_GRAY_UPGRADE = "tabpageap";
    private static final String TAB_GRAY_HISTORY = "tabpageap1";
    private static final String TAB_GRAY_CAPABLE = "tabpageap2";

    /**
     * Toolbar item keys dispatched in itemClick; BTN_SHOW_DESC has a case that does nothing.
     */
    private static final String BTN_FINISH_GRAY = "baritemap3";
    private static final String BTN_CANCEL_GRAY = "baritemap4";
    private static final String BTN_GRAY_UPGRADE = "baritemap1";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_SHOW_DESC = "baritemap2";

    /**
     * ENTITY_PATCH is the gray patch list; ENTITY_GRAY_CAPABLE is the grid whose first selected
     * row drives the finish and cancel actions.
     */
    private static final String ENTITY_PATCH = "entryentity";
    private static final String ENTITY_GRAY_CAPABLE = "entryentity1";

    /**
     * Hidden at initialize, but relativepath still holds the value that getSelectedPatch hands to
     * grayUpgrade.
     */
    private static final String[] HIDDEN_COLUMNS = {"prodver", "relativepath"};
    /**
     * Hidden together on the history tab; BTN_SHOW_DESC is not in this list, so its visibility is
     * not changed there.
     */
    private static final String[] BUTTON_ARR =
            {BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_GRAY_UPGRADE, BTN_REFRESH};

    private static final Logger log = LoggerBuilder.getLogger(GrayUpgradePlugin.class);

    @Override
    public void initialize() {
        // Hiding the columns keeps their values in the model, where code can still read them,
        // while the user does not see them.
        this.getView().setVisible(false, HIDDEN_COLUMNS);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // Both grids send hyperlink clicks to the same handler, which tells them apart by field
        // name ("g..." fields versus "h..." fields).
        EntryGrid grid = (EntryGrid)this.getView().getControl(ENTITY_GRAY_CAPABLE);
        grid.addHyperClickListener(this);
        EntryGrid hisGrid = (EntryGrid)this.getView().getControl("entryentity2");
        hisGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Finish and cancel act on the gray-capable grid, so they are hidden when the form opens
        // on the upgrade tab.
        if (TAB_GRAY_UPGRADE.equalsIgnoreCase(currentTab)) {
            this.getView().setVisible(false, new String[]{BTN_FINISH_GRAY, BTN_CANCEL_GRAY});
        }
        // If there is no gray release list, the patch grid stays empty and no error is shown.
        ReleaseList grayReleaseList = GrayPatchXmlUtil.getGrayReleaseList();
        if (Objects.nonNull(grayReleaseList)) {
            List<JSONObject> normalGrayPatchInfo = getNormalGrayPatchInfo(grayReleaseList);
            initPatchData(normalGrayPatchInfo);
        }
    }

    /**
     * Walks the release list in order and skips entries with an empty path, entries whose
     * descriptor cannot be loaded, and descriptors that are not gray patches. The result may be
     * empty.
     */
    private List<JSONObject> getNormalGrayPatchInfo(ReleaseList releaseList) {
        List<JSONObject> res = new LinkedList<>();
        for (RFile file : releaseList.getFiles()) {
            String relativePath = file.getPath();
            String modifyTime = file.getModifyTime();
            if (relativePath.isEmpty()) {
                continue;
            }
            Kdpkgs kdpkgs = GrayPatchXmlUtil.getKdpkgs(relativePath);
            if (kdpkgs == null || !GrayPatchXmlUtil.isGrayPatch(kdpkgs)) {
                continue;
            }
            res.add(kdpkgToShowMsg(kdpkgs, relativePath, modifyTime));
        }
        return res;
    }

    /**
     * Only the first product returned by the set's iterator is used, so the descriptor must list
     * at least one product. displayName is filled with the version, the same value as prodVer.
     */
    private JSONObject kdpkgToShowMsg(Kdpkgs kdpkgs, String relativePath, String modifyTime) {
        JSONObject object = new JSONObject();
        // prod info
        Set<Product> products = kdpkgs.getProducts();
        Product prod = products.iterator().next();
        object.put("prodName", prod.getName());
        object.put("prodNameCN", prod.getNameCN());
        object.put("prodVer", prod.getVersion());
        object.put("displayName", prod.getVersion());
        // Stores the path converted by getGrayRelativePath rather than the raw release-list path;
        // this converted value is what later reaches PatchXmlUtil.getKdpkgs during the upgrade.
        object.put("relativePath", GrayPatchXmlUtil.getGrayRelativePath(relativePath));
        // Reformats the file's modify time into the pattern shown in the uploadtime column.
        object.put("uploadTime", DateUtils.translateFormat(modifyTime, "yyyy-MM-dd HH:mm:ss"));
        object.put("appgroup", kdpkgs.getAppGroup());
        object.put("appids", GrayPatchXmlUtil.getAppIds(kdpkgs));
        return object;
    }

    /**
     * Rows are written between beginInit and endInit, and the grid is redrawn with updateView once
     * every row has been added. Rows for the product "cosmic_bos" are never shown.
     */
    private void initPatchData(List<JSONObject> grayPatchInfo) {
        this.getModel().beginInit();
        for (JSONObject obj : grayPatchInfo) {
            String prodName = obj.getString("prodName");
            if("cosmic_bos".equalsIgnoreCase(prodName)) {
                continue;
            }
            // createNewEntryRow returns the new row index, and each setValue call below targets
            // that index.
            int row = this.getModel().createNewEntryRow(ENTITY_PATCH);
            this.getModel().setValue("prodname", obj.getString("prodName"), row);
            this.getModel().setValue("prodnamecn", obj.getString("prodNameCN"), row);
            this.getModel().setValue("prodver", obj.getString("prodVer"), row);
            this.getModel().setValue("displayname", obj.getString("displayName"), row);
            this.getModel().setValue("relativepath", obj.getString("relativePath"), row);
            this.getModel().setValue("uploadtime", obj.getString("uploadTime"), row);
            this.getModel().setValue("appgroup", obj.getString("appgroup"), row);
            this.getModel().setValue("appids", obj.getString("appids"), row);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTITY_PATCH);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SHOW_DESC:
                break;
            case BTN_GRAY_UPGRADE:
                // The gray upgrade checks these conditions in order: a patch row is selected, the
                // cluster has enabled data centers, the cluster is not already upgrading, and the
                // selected product is not in the middle of finishing gray.
                String selectedPatch = getSelectedPatch();
                if (selectedPatch.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择需要灰度升级的补丁。","GrayUpgradePlugin_2", "bos-mc-upgrade"));
                    return;
                }
                long envId = getEnvId();
                List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(envId);
                if (dcIds.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("集群下无启用数据中心。","GrayUpgradePlugin_3", "bos-mc-upgrade"));
                    return;
                }
                if (UpgradeUtil.isUpdating(envId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前集群正在升级中，请升级结束后重试。","GrayUpgradePlugin_4", "bos-mc-upgrade"));
                    return;
                }
                // getSelectedProd reads the product name from the same first selected patch row
                // that getSelectedPatch used.
                if (GrayAppUtils.isReleasing(getEnvId(), getSelectedProd())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前产品正在完成灰度中，请等待完成结果。","GrayUpgradePlugin_5", "bos-mc-upgrade"));
                    return;
                }
                // Any exception here, including validation failures and the null-descriptor check
                // inside grayUpgrade, is logged with the patch path and shown to the user with its
                // message.
                try {
                    JSONObject resp = grayUpgrade(envId, dcIds, selectedPatch, getSelectedProd());
                    UpgradeUtil.showUpgradeProgress(this, envId, resp);
                } catch (Exception e) {
                    log.error("invoke grayUpgrade failed, selectedPatch-> {}", selectedPatch, e);
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("触发灰度升级失败，%s。","GrayUpgradePlugin_6", "bos-mc-upgrade"),
                            e.getMessage()));
                }
                break;
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_CANCEL_GRAY:
                // Only the first selected gray-capable row is used. A product that is still
                // finishing gray cannot be cancelled.
                int i = getSelectedGrayItem();
                if (i < 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择需要终止灰度的数据。","GrayUpgradePlugin_7", "bos-mc-upgrade"));
                    return;
                }
                String prodNum = (String)this.getModel().getValue("gprodnum", i);
                String appGroup = (String)this.getModel().getValue("gappgroup", i);
                if (GrayAppUtils.isReleasing(getEnvId(), prodNum)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("正在完成灰度中，请等待完成结果。","GrayUpgradePlugin_1", "bos-mc-upgrade"));
                    return;
                }
                // An app group registered as an all-app gray group gets the confirmation text that
                // names the group; otherwise the plain confirmation is shown. Both dialogs answer
                // through confirmCallBack.
                if (GrayAppUtils.existsAllAppGrayAppGroup(getEnvId(), appGroup)) {
                    showAllAppCancelGrayConfirm(appGroup);
                } else {
                    showCancelGrayConfirm();
                }
                break;
            case BTN_FINISH_GRAY:
                int j = getSelectedGrayItem();
                if (j < 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择需要结束灰度的数据。","GrayUpgradePlugin_0", "bos-mc-upgrade"));
                    return;
                }
                // Same checks as the cancel branch, but this branch leads to the finish
                // confirmations.
                String _prodNum = (String)this.getModel().getValue("gprodnum", j);
                String _appGroup = (String)this.getModel().getValue("gappgroup", j);
                if (GrayAppUtils.isReleasing(getEnvId(), _prodNum)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("正在完成灰度中，请等待完成结果。","GrayUpgradePlugin_1", "bos-mc-upgrade"));
                    return;
                }
                if (GrayAppUtils.existsAllAppGrayAppGroup(getEnvId(), _appGroup)) {
                    showAllAppGrayFinishConfirm(_appGroup);
                } else {
                    showGrayFinishConfirm();
                }
                break;
            default:;
        }
    }

    /**
     * Rebuilds the gray-capable grid for the current cluster. It runs when that tab is selected,
     * when the refresh button is clicked, and as the callback given to every helper operation.
     */
    private void refresh() {
        GrayCapableView grayCapableView = new GrayCapableView(getView(), getEnvId());
        grayCapableView.setGrayCapableData();
    }

    /**
     * The callback ids "cancelGray", "finishGray", "allappreleasegray" and "allappcancelgray" must
     * match the strings compared in confirmCallBack, or a confirmed action does nothing.
     */
    private void showCancelGrayConfirm() {
        this.getView().showConfirm(
                ResManager.loadKDString("该操作将会终止灰度并回退到灰度前的版本，确认进行该操作？","GrayUpgradePlugin_8", "bos-mc-upgrade"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("cancelGray", this)
        );
    }

    private void showGrayFinishConfirm() {
        this.getView().showConfirm(
                ResManager.loadKDString("该操作将会把灰度补丁正式应用到生产环境，确认进行该操作？","GrayUpgradePlugin_9", "bos-mc-upgrade"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("finishGray", this)
        );
    }

    private void showAllAppGrayFinishConfirm(String appGroup) {
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("该操作将会把全应用灰度补丁(版本标识：%s)正式应用到生产环境，确认进行该操作？","GrayUpgradePlugin_10", "bos-mc-upgrade"), appGroup),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("allappreleasegray", this)
        );
    }

    private void showAllAppCancelGrayConfirm(String appGroup) {
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("该操作将会终止全应用灰度(版本标识：%s)并回退到灰度前的版本，确认进行该操作？","GrayUpgradePlugin_11", "bos-mc-upgrade"), appGroup),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("allappcancelgray", this)
        );
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes == event.getResult()) {
            GrayOperationHelper operationHelper = createOperationHelper();
            if ("finishGray".equalsIgnoreCase(callBackId)) {
                releaseGray(operationHelper);
            } else if ("allappreleasegray".equalsIgnoreCase(callBackId)) {
                // The all-app and single variants call the same helper method (releaseGray or
                // cancelGray); they differ only in the log and notification text.
                releaseGrayBatch(operationHelper);
            } else if ("cancelGray".equalsIgnoreCase(callBackId)) {
                cancelGray(operationHelper);
            } else if ("allappcancelgray".equalsIgnoreCase(callBackId)) {
                cancelGrayBatch(operationHelper);
            }
        }
    }

    /**
     * Captures the cluster id, product number and app group of the first selected gray-capable
     * row.
     */
    private GrayOperationHelper createOperationHelper() {
        int i = getSelectedGrayItem();
        String appGroup = (String)this.getModel().getValue("gappgroup", i);
        String prodNum = (String)this.getModel().getValue("gprodnum", i);
        return new GrayOperationHelper(getEnvId(), prodNum, appGroup);
    }

    /**
     * When the helper throws, only the error is shown and the method returns early; otherwise a
     * tip saying the operation is running is shown, with 10000 as its duration argument.
     */
    private void cancelGrayBatch(GrayOperationHelper operationHelper) {
        try {
            operationHelper.cancelGray(this::refresh);
        } catch (Exception e) {
            log.error("all app cancel gray error.", e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("全应用取消灰度操作异常，%s", "GrayUpgradePlugin_12", "bos-mc-upgrade"),
                    e.getMessage()));
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("正在执行全应用取消灰度操作，可以点击刷新按钮获获取灰度状态变化。","GrayUpgradePlugin_13", "bos-mc-upgrade"),
                10000);
    }

    /**
     * Same flow as cancelGrayBatch, but calls the helper's release operation.
     */
    private void releaseGrayBatch(GrayOperationHelper operationHelper) {
        try {
            operationHelper.releaseGray(this::refresh);
        } catch (Exception e) {
            log.error("执行灰度操作失败", e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("触发全应用完成灰度操作失败，%s", "GrayUpgradePlugin_14", "bos-mc-upgrade"),
                    e.getMessage()));
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("已在后台执行全应用完成灰度流程，可点击刷新按钮获取灰度状态变化。","GrayUpgradePlugin_15", "bos-mc-upgrade"),
                10000);
    }

    /**
     * Same helper call as cancelGrayBatch; only the log and notification text differ.
     */
    private void cancelGray(GrayOperationHelper operationHelper) {
        try {
            operationHelper.cancelGray(this::refresh);
        } catch (Exception e) {
            log.error("cancel gray error.", e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("取消灰度操作异常，%s", "GrayUpgradePlugin_16", "bos-mc-upgrade"),
                    e.getMessage()));
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("正在执行取消灰度操作，可以点击刷新按钮获获取灰度状态变化。","GrayUpgradePlugin_17", "bos-mc-upgrade"),
                10000);
    }

    /**
     * Same helper call as releaseGrayBatch; only the log and notification text differ.
     */
    private void releaseGray(GrayOperationHelper operationHelper) {
        try {
            operationHelper.releaseGray(this::refresh);
        } catch (Exception e) {
            log.error("release gray error.", e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("触发完成灰度操作失败,%s", "GrayUpgradePlugin_18", "bos-mc-upgrade"),
                    e.getMessage()));
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("已在后台执行完成灰度流程，可点击刷新按钮获取灰度状态变化。","GrayUpgradePlugin_19", "bos-mc-upgrade"),
                10000);
    }

    /**
     * Returns the first selected row index, or -1 when nothing is selected. Extra selected rows
     * are ignored.
     */
    private int getSelectedGrayItem() {
        EntryGrid entryGrid = (EntryGrid)getControl(ENTITY_GRAY_CAPABLE);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return -1;
        }
        return selectRows[0];
    }

    /**
     * The form must be opened with "envId" set as a numeric string; otherwise Long.parseLong
     * throws NumberFormatException.
     */
    private long getEnvId() {
        return Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("envId"));
    }

    /**
     * Loads the descriptor through PatchXmlUtil from the gray relative path and fails with a
     * message containing the path if it is null. Validation then runs before any patch info is
     * built.
     */
    private JSONObject grayUpgrade(long envId, List<Long> dcIds, String grayPatchRelativePath, String prodNum) {
        Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(grayPatchRelativePath);
        Objects.requireNonNull(kdpkgs, String.format("get kdpkgs error, path = %s", grayPatchRelativePath));
        // The version validator is chained onto the gray patch validator, and one validate call
        // runs the chain.
        Validator validator = new GrayPatchValidator(envId, kdpkgs)
                .add(new VersionValidator(envId, dcIds, kdpkgs));
        validator.validate();

        // Data center ids are joined with commas, so [1, 2, 3] becomes "1,2,3".
        String dcIdStr = dcIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, grayPatchRelativePath, prodNum, dcIdStr, UpgradeUtil.grayExecuteUnitMap());
        // The upgrade data center is read before the gray app group is injected and is then set on
        // the parameter explicitly.
        String upgradeDC = patchInfo.getUpgradeDc();
        UpgradeUtil.injectGrayAppGroup(patchInfo, kdpkgs.getAppGroup(), GrayPatchXmlUtil.getAppIds(kdpkgs));
        UpgradeParam upgradeParam = UpgradeParam.genGrayUpgradeParam(envId, patchInfo);
        upgradeParam.setUpgradeDc(upgradeDC);
        upgradeParam.setUpgradeType(UpgradeType.GRAY.getCode());
        // The flow-control response is what itemClick passes to showUpgradeProgress.
        return FlowControl.getFlowControl().grayUpgrade(upgradeParam);
    }

    /**
     * Returns the hidden relative path of the first selected patch row, or an empty string when
     * nothing is selected; itemClick checks for that empty string.
     */
    private String getSelectedPatch() {
        int[] selectRows = getPatchSelectRows();
        if (selectRows.length == 0) {
            return StringUtils.getEmpty();
        }
        return (String)getModel().getValue("relativepath", selectRows[0]);
    }

    /**
     * Same selection rule as getSelectedPatch, but returns the product name.
     */
    private String getSelectedProd() {
        int[] selectRows = getPatchSelectRows();
        if (selectRows.length == 0) {
            return StringUtils.getEmpty();
        }
        return (String)getModel().getValue("prodname", selectRows[0]);
    }

    private int[] getPatchSelectRows() {
        EntryGrid grid = (EntryGrid)getControl(ENTITY_PATCH);
        return grid.getSelectRows();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case TAB_GRAY_CAPABLE:
                this.getView().setVisible(true, new String[]{BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_REFRESH});
                this.getView().setVisible(false, BTN_GRAY_UPGRADE);
                refresh();
                break;
            case TAB_GRAY_UPGRADE:
                this.getView().setVisible(false, new String[]{BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_REFRESH});
                this.getView().setVisible(true, BTN_GRAY_UPGRADE);
                break;
            case TAB_GRAY_HISTORY:
                this.getView().setVisible(false, BUTTON_ARR);
                GrayHistoryView grayHistoryView = new GrayHistoryView(getView(), getEnvId());
                grayHistoryView.setHistoryData();
                break;
            default:;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if("gupdatelog".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            // The value goes through String.valueOf before parsing, so it is parsed whether the
            // model returns a string or another object; the ggraylog branch instead casts the same
            // field to String.
            long updateId = Long.parseLong(String.valueOf(this.getModel().getValue("gupdateid", rowIndex)));
            UpgradeUtil.showUpgradeProgress(this.getView(), updateId);
        } else if ("ggraylog".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            String updateId = (String)this.getModel().getValue("gupdateid", rowIndex);
            showGrayLog(updateId);
        } else if ("hgraylog".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            String updateId = (String)this.getModel().getValue("hupdateid", rowIndex);
            showGrayLog(updateId);
        }
    }

    /**
     * Opens "mc_gray_log" as a modal form and passes the cluster id back as a string, along with
     * the update id.
     */
    private void showGrayLog(String updateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_gray_log");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("envId", String.valueOf(getEnvId()));
        fsp.setCustomParam("updateId", updateId);
        this.getView().showForm(fsp);
    }
}
