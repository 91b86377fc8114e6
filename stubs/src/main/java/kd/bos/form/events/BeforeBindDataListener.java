/* Stand-in for the platform: told before a control binds its data. */
package kd.bos.form.events;

public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent e);
}
