// Stands in for the platform's form view (the implementation behind kd.bos.form.IFormView). Each open page holds
// its model, page cache, controls and plugins, and records in the public list "shown" what it was asked to show.
// Forms are opened by id through forms.properties on the class path:
//   <formId>=<plugin class>              the plugin created for the form (optional)
//   <formId>.controls=<key>:<Type>,...   its controls; Type is Tab[page;page...], EntryGrid, Label, Vector,
//                                        Markdown, BillList, AttachmentPanel or Control
// A runner opens a form with FormView.open, fires events with fireItemClick / fireConfirm / close and the
// controls' own selectTab / clickHyperLink / selectRows, and prints "shown".
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_SEQ = new AtomicLong();
    private static Properties forms;

    /**
     * What this view was asked to show, in order: kinds tip, error, success, confirm (detail: the listener),
     * form (detail: the show parameter), closed (detail: returned data), loading, loaded, operation, action,
     * update, metadata.
     */
    public final List<Shown> shown = Collections.synchronizedList(new ArrayList<>());

    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormDataModel model = new FormDataModel();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visibility = new ConcurrentHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> childPageIds = Collections.synchronizedList(new ArrayList<>());

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /**
     * Opens a form by id as a page of its own (no parent).
     */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /**
     * Opens a form with its parameters, under the given parent view (null for a page of its own). The plugin's
     * initialize, registerListener and afterCreateNewData run before this returns.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + PAGE_SEQ.incrementAndGet());
        }
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        parameter.setRootPageId(parent == null ? parameter.getPageId() : parent.parameter.getRootPageId());
        FormView view = new FormView(parameter, parent);
        VIEWS.put(parameter.getPageId(), view);
        if (parent != null) {
            parent.childPageIds.add(parameter.getPageId());
        }
        String formId = parameter.getFormId();
        view.addControls(forms().getProperty(formId + ".controls"));
        String pluginClass = forms().getProperty(formId);
        if (pluginClass != null && !pluginClass.trim().isEmpty()) {
            view.addPlugin(newPlugin(pluginClass.trim()));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterCreateNewData(new EventObject(view.model));
        }
        return view;
    }

    /**
     * The open page with this id, or null.
     */
    public static FormView get(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public List<String> getChildPageIds() {
        return new ArrayList<>(childPageIds);
    }

    /**
     * Last visibility set for a key; keys never set are visible.
     */
    public boolean isVisible(String key) {
        return visibility.getOrDefault(key, Boolean.TRUE);
    }

    /**
     * A user clicks an item of a toolbar: plugins that added item-click listeners for that toolbar hear it.
     */
    public void fireItemClick(String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(toolbarKey) == null ? this : getControl(toolbarKey),
                itemKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getItemClickKeys().contains(toolbarKey)) {
                plugin.itemClick(event);
            }
        }
    }

    /**
     * A user answers the last confirm box shown with this callback id: its listener's plugin hears it, or every
     * plugin of this view when the listener names none.
     */
    public void fireConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = null;
        synchronized (shown) {
            for (Shown item : shown) {
                if ("confirm".equals(item.kind)
                        && callBackId.equals(((ConfirmCallBackListener) item.detail).getCallBackId())) {
                    listener = (ConfirmCallBackListener) item.detail;
                }
            }
        }
        if (listener == null) {
            throw new IllegalArgumentException("no confirm shown with callback id " + callBackId);
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /**
     * A list packs one cell of a row for display: every plugin of this view hears it.
     */
    public void firePackageData(PackageDataEvent event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.packageData(event);
        }
    }

    /**
     * Closes this page handing data back: the parent records it and the close callback's plugin hears it.
     */
    public void close(Object returnData) {
        VIEWS.remove(getPageId());
        if (parent != null) {
            parent.childPageIds.remove(getPageId());
            parent.shown.add(new Shown("closed", parameter.getFormId(), returnData));
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void close() {
        close(null);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return serviceClass.cast(pageCache);
        }
        if (serviceClass == IDataModel.class) {
            return serviceClass.cast(model);
        }
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void updateView(String key) {
        shown.add(new Shown("update", key, null));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        shown.add(new Shown("metadata", key, metadata));
    }

    @Override
    public void sendFormAction(IFormView view) {
        shown.add(new Shown("action", view.getPageId(), null));
    }

    @Override
    public void invokeOperation(String operationKey) {
        shown.add(new Shown("operation", operationKey, null));
    }

    @Override
    public void showTipNotification(String message) {
        shown.add(new Shown("tip", message, null));
    }

    @Override
    public void showTipNotification(String message, int duration) {
        shown.add(new Shown("tip", message, null));
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add(new Shown("error", message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add(new Shown("success", message, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        shown.add(new Shown("confirm", message, listener));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(new Shown("form", parameter.getFormId(), parameter));
        open(parameter, this);
    }

    @Override
    public void showLoading(LocaleString text) {
        shown.add(new Shown("loading", String.valueOf(text), null));
    }

    @Override
    public void hideLoading() {
        shown.add(new Shown("loaded", null, null));
    }

    @Override
    public String toString() {
        return getPageId();
    }

    private void addControls(String spec) {
        if (spec == null || spec.trim().isEmpty()) {
            return;
        }
        for (String item : spec.split(",")) {
            String[] keyType = item.trim().split(":", 2);
            String key = keyType[0].trim();
            String type = keyType[1].trim();
            String[] pages = new String[0];
            int bracket = type.indexOf('[');
            if (bracket > 0) {
                pages = type.substring(bracket + 1, type.lastIndexOf(']')).split(";");
                type = type.substring(0, bracket);
            }
            addControl(newControl(type, key, pages));
        }
    }

    private static Control newControl(String type, String key, String[] pages) {
        switch (type) {
            case "Tab":
                return new Tab(key, pages);
            case "EntryGrid":
                return new EntryGrid(key);
            case "Label":
                return new Label(key);
            case "Vector":
                return new Vector(key);
            case "Markdown":
                return new Markdown(key);
            case "BillList":
                return new BillList(key);
            case "Control":
                return new Control(key);
            case "AttachmentPanel":
                return new AttachmentPanel(key);
            default:
                throw new IllegalArgumentException("unknown control type " + type + " for " + key);
        }
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create form plugin " + className, e);
        }
    }

    private static synchronized Properties forms() {
        if (forms == null) {
            Properties properties = new Properties();
            try (InputStream in = FormView.class.getResourceAsStream("/forms.properties")) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read forms.properties", e);
            }
            forms = properties;
        }
        return forms;
    }

    /**
     * One thing a view was asked to show.
     */
    public static final class Shown {
        public final String kind;
        public final String text;
        public final Object detail;

        public Shown(String kind, String text, Object detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text + (detail == null ? "" : " " + detail);
        }
    }
}
