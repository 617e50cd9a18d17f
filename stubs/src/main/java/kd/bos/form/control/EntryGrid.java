// Stands in for the platform class kd.bos.form.control.EntryGrid: the grid showing an entry of the form's model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private List<CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /**
     * Selects rows as a user would (0-based indexes).
     */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = new ArrayList<>(cellStyles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /**
     * Clicks the link in a cell as a user would: every registered listener hears it.
     */
    public void clickHyperLink(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(event);
        }
    }
}
