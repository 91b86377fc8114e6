/* Stand-in for the platform: told of row clicks on an entry grid or card entry. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
