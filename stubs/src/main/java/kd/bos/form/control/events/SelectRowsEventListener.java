/* Stand-in for the platform: told when the user changes the selected rows of an entry grid or card entry. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRows(SelectRowsEvent evt) {
    }
}
