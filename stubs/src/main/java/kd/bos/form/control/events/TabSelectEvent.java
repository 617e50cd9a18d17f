// Stands in for the platform class kd.bos.form.control.events.TabSelectEvent: a tab page was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /**
     * Key of the selected tab page.
     */
    public String getTabKey() {
        return tabKey;
    }
}
