/*
 * Fills the gray-capable entry grid on a form for one environment. setGrayCapableData loads that
 * environment's records, clears the entry, writes one row per record and builds a matching cell
 * style for each row, then applies the styles and refreshes the grid. displayState and
 * genCellStyle both read the record's raw state string: the first gives a localized label, the
 * second a text colour for the gstate cell. The view and environment id are fixed at construction,
 * and every model access goes through the view's current model.
 */
package kd.bos.mc.upgrade.gray;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.upgrade.gray.GrayAppUtils.GrayState;

/**
 * 灰度触发视图
 */
public class GrayCapableView {
    /**
     * Key of the entry that holds the rows; used both for the model's entry data and for looking
     * up the EntryGrid control.
     */
    private static final String ENTITY_GRAY_CAPABLE = "entryentity1";
    private IFormView view;
    private long envId;

    public GrayCapableView(IFormView view, long envId) {
        this.view = view;
        this.envId = envId;
    }

    public void setGrayCapableData() {
        DynamicObject[] data = GrayVersionService.loadGrayCapableData(envId);
        List<CellStyle> cellStyles = new LinkedList<>();
        // Existing rows are deleted first, so each call replaces the grid contents rather than
        // appending; a null or empty load leaves the entry empty.
        getModel().deleteEntryData(ENTITY_GRAY_CAPABLE);

        getModel().beginInit();
        if (data != null && data.length > 0) {
            for (DynamicObject datum : data) {
                // The returned row index is reused for every setValue and for the cell style, so
                // each style lands on the same row as its data.
                int row = getModel().createNewEntryRow(ENTITY_GRAY_CAPABLE);
                getModel().setValue("gprodname", datum.getString("prodname"), row);
                getModel().setValue("gprodnum", datum.getString("prodnum"), row);
                getModel().setValue("gdisplayname", datum.getString("displayname"), row);
                getModel().setValue("gappgroup", datum.getString("appgroup"), row);
                getModel().setValue("gupdatetime", datum.getDate("modifytime"), row);
                getModel().setValue("gappids", datum.getString("appids"), row);
                // 显示灰度状态
                getModel().setValue("gstate", displayState(datum.getString("state")), row);
                // 着色
                cellStyles.add(genCellStyle(datum.getString("state"), row));

                getModel().setValue("gupdatelog", ResManager.loadKDString("升级日志", "GrayCapableView_0",
                        "bos-mc-upgrade"), row);
                getModel().setValue("ggraylog", ResManager.loadKDString("灰度日志", "GrayCapableView_1",
                        "bos-mc-upgrade"), row);
                getModel().setValue("gupdateid", datum.getString("updateid"), row);
                getModel().setValue("gdcids", datum.getString("dcids"), row);
                getModel().setValue("gtenantname", datum.getString("tenantnumbs"), row);
            }
        }
        getModel().endInit();

        // Styles are collected during the loop and applied to the grid in one call after endInit;
        // updateView then pushes the rebuilt entry to the client.
        EntryGrid grid = getView().getControl(ENTITY_GRAY_CAPABLE);
        grid.setCellStyle(cellStyles);
        getView().updateView(ENTITY_GRAY_CAPABLE);
    }

    /**
     * Starts from the unknown-state label and replaces it on the first matching state. GRAYING is
     * matched case-sensitively and the other four states ignoring case; any other value, including
     * null, keeps the unknown label.
     */
    private String displayState(String state) {
        String result = ResManager.loadKDString("未知状态", "GrayCapableView_2", "bos-mc-upgrade");
        if (GrayState.GRAYING.toString().equals(state)) {
            result = ResManager.loadKDString("灰度中", "GrayCapableView_3", "bos-mc-upgrade");
        } else if (GrayState.RELEASING.toString().equalsIgnoreCase(state)) {
            result = ResManager.loadKDString("完成灰度中", "GrayCapableView_4", "bos-mc-upgrade");
        } else if (GrayState.RELEASE_FAIL.toString().equalsIgnoreCase(state)) {
            result = ResManager.loadKDString("完成灰度失败", "GrayCapableView_5", "bos-mc-upgrade");
        } else if (GrayState.CANCELLING.toString().equalsIgnoreCase(state)) {
            result = ResManager.loadKDString("取消灰度中", "GrayCapableView_6", "bos-mc-upgrade");
        } else if (GrayState.CANCEL_FAIL.toString().equalsIgnoreCase(state)) {
            result = ResManager.loadKDString("取消灰度失败", "GrayCapableView_7", "bos-mc-upgrade");
        }
        return result;
    }

    /**
     * Every row gets a style bound to gstate, but only GRAYING, RELEASING and RELEASE_FAIL set a
     * colour (orange, black, red). CANCELLING, CANCEL_FAIL and unknown states leave the fore
     * colour unset.
     */
    private CellStyle genCellStyle(String state, int idx) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("gstate");
        cellStyle.setRow(idx);
        if (GrayState.GRAYING.toString().equals(state)) {
            cellStyle.setForeColor("orange");
        } else if (GrayState.RELEASING.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("black");
        } else if (GrayState.RELEASE_FAIL.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("red");
        }
        return cellStyle;
    }

    private IFormView getView() {
        return view;
    }

    private IDataModel getModel() {
        return view.getModel();
    }
}
