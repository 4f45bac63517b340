/*
 * Host stand-in (SDK): the actions a form sends to its client; the stand-in keeps them on the view.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String key, String propName, Object value);
}
