/*
 * Host stand-in (SDK): an open form as plug-ins see it; the stand-in's view (standin.View) keeps
 * what it shows so the console can print it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void invokeOperation(String operateKey);

    void close();
}
