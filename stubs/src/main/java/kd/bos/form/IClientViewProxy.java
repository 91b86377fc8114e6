/* Stand-in for the platform: queues actions for the client of a page. */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object params);

    void setFieldProperty(String key, String property, Object... value);

    /** Calls a method of a control on the client. */
    void invokeControlMethod(String key, String method, Object[] args);
}
