// Stands in for the platform class kd.bos.form.container.Tab: a tab control holding tab pages.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /**
     * The first page is the current one until another is activated or selected.
     */
    public Tab(String key, String... pageKeys) {
        super(key);
        for (String pageKey : pageKeys) {
            items.add(new TabPage(pageKey));
        }
        currentTab = pageKeys.length > 0 ? pageKeys[0] : null;
    }

    public List<Control> getItems() {
        return items;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Switches the page from code; no select event is fired.
     */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /**
     * Selects a page as a user would: it becomes current and every listener hears it.
     */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(event);
        }
    }
}
