/*
 * Fills the gray history entry grid for one environment. setHistoryData loads history records
 * through GrayHistoryService, clears the entry, writes one row per record and collects a colour
 * style for each row's final state, then applies the styles and refreshes the grid. mapFinalState
 * and genCellStyle read the same finalstate string to give the label and the colour.
 * formatFieldOperator turns the operator reference into a display name.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.upgrade.gray.GrayAppUtils.FinalState;

/**
 * 灰度历史信息视图
 */
public class GrayHistoryView {
    private IFormView view;
    private long envId;
    /**
     * Public key of the history entry, also used to find its EntryGrid control.
     */
    public static final String ENTITY_GRAY_HISTORY = "entryentity2";

    public GrayHistoryView(IFormView view, long envId) {
        this.view = view;
        this.envId = envId;
    }

    public void setHistoryData() {
        DynamicObject[] objects = new GrayHistoryService().loadHistoryData(envId);
        // The style list is sized from the record count, so objects is dereferenced here and the
        // load has to return a non-null array.
        List<CellStyle> cellStyles = new ArrayList<>(objects.length);
        // Rows are cleared before refilling, so repeated calls replace the grid contents rather
        // than append to them.
        getModel().deleteEntryData(ENTITY_GRAY_HISTORY);
        getModel().beginInit();

        for (DynamicObject object : objects) {
            int row = getModel().createNewEntryRow(ENTITY_GRAY_HISTORY);
            getModel().setValue("hprodname", object.getString("prodname"), row);
            getModel().setValue("hprodnum", object.getString("prodnum"), row);
            getModel().setValue("hdisplayname", object.getString("displayname"), row);
            getModel().setValue("happgroup", object.getString("appgroup"), row);
            getModel().setValue("happids", object.getString("appids"), row);
            getModel().setValue("hbegindate", object.getDate("begindate"), row);
            getModel().setValue("henddate", object.getDate("enddate"), row);
            getModel().setValue("hoperator", formatFieldOperator(object.getDynamicObject("operator")), row);

            // 着色
            cellStyles.add(genCellStyle(object.getString("finalstate"), row));
            getModel().setValue("hfinalstate", mapFinalState(object.getString("finalstate")), row);
            getModel().setValue("hupdateid", object.getString("updateid"), row);
            getModel().setValue("htenantname", object.getString("tenantnumbs"), row);
            getModel().setValue("hgraylog", ResManager.loadKDString("灰度日志", "GrayHistoryView_0",
                    "bos-mc-upgrade"), row);
        }
        getModel().endInit();

        // Styles are applied in one call after endInit, and updateView then refreshes the entry on
        // the client.
        EntryGrid grid = getView().getControl(ENTITY_GRAY_HISTORY);
        grid.setCellStyle(cellStyles);
        getView().updateView(ENTITY_GRAY_HISTORY);
    }

    /**
     * 字段操作人不为空，则显示操作人；为空，则说明是接口调用
     */
    private String formatFieldOperator(DynamicObject object) {
        if (object == null) {
            return ResManager.loadKDString("接口调用", "GrayHistoryView_1", "bos-mc-upgrade");
        }
        return object.getString("name");
    }

    /**
     * Returns the localized label for SUCCESS or TERMINATION, matched ignoring case; any other
     * value, including null, yields an empty string, so the cell shows nothing.
     */
    private String mapFinalState(String state) {
        if (FinalState.SUCCESS.toString().equalsIgnoreCase(state)) {
            return ResManager.loadKDString("结束成功", "GrayHistoryView_2", "bos-mc-upgrade");
        }
        if (FinalState.TERMINATION.toString().equalsIgnoreCase(state)) {
            return ResManager.loadKDString("终止灰度", "GrayHistoryView_3", "bos-mc-upgrade");
        }
        return "";
    }

    /**
     * Colours the hfinalstate cell green for SUCCESS and red for TERMINATION; other states still
     * get a style for that row, but with no colour set.
     */
    private CellStyle genCellStyle(String state, int idx) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("hfinalstate");
        cellStyle.setRow(idx);
        if (FinalState.SUCCESS.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("green");
        } else if (FinalState.TERMINATION.toString().equalsIgnoreCase(state)) {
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
