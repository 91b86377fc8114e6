/* Stand-in for the platform: told when a tab page is selected. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
