/* Stand-in for the platform: hears the user remove an item from an F7 selected list. */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void remove(F7SelectedListRemoveEvent e);
}
