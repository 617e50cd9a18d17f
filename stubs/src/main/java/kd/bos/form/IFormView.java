// Stands in for the platform interface kd.bos.form.IFormView: an open form (page) as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    /**
     * The control with this key, or null when the form has none.
     */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    /**
     * IPageCache and IDataModel are served; other services give null.
     */
    <T> T getService(Class<T> serviceClass);

    /**
     * Any open page by its id, or null.
     */
    IFormView getView(String pageId);

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void invokeOperation(String operationKey);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString text);

    void hideLoading();

    void close();
}
