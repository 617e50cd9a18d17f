// Stands in for the platform class kd.bos.list.BillList: a list control whose rows come from a data provider.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListDataProvider;

public class BillList extends Control {
    private ListDataProvider dataProvider;
    private int pageSize = 20;
    private DynamicObjectCollection currentData;
    private Object focusRowPkId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Loads the first page again from the data provider.
     */
    public void refreshData() {
        if (dataProvider != null) {
            currentData = dataProvider.getData(0, pageSize);
        }
    }

    public DynamicObjectCollection getCurrentData() {
        return currentData;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /**
     * Selects rows by primary key as a user would; the first one also gets the focus.
     */
    public void selectRows(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
        }
        focusRowPkId = pkIds.length > 0 ? pkIds[0] : null;
    }
}
