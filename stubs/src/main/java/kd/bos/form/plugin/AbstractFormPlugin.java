// Stands in for the platform class kd.bos.form.plugin.AbstractFormPlugin: the base of form plugins. The view calls
// initialize, registerListener and afterCreateNewData when the form opens, and the event methods when they happen.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin {
    private IFormView view;
    private final List<String> itemClickKeys = new ArrayList<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * Toolbars whose item clicks reach itemClick.
     */
    public void addItemClickListeners(String... toolbarKeys) {
        for (String key : toolbarKeys) {
            itemClickKeys.add(key);
        }
    }

    public List<String> getItemClickKeys() {
        return itemClickKeys;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
