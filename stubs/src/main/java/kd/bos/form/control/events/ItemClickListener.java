/* Stand-in for the platform: told of clicks on a toolbar or menu item. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
