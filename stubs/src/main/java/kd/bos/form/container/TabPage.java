// Stands in for the platform class kd.bos.form.container.TabPage: one page of a tab control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    private LocaleString text;

    public TabPage(String key) {
        super(key);
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
