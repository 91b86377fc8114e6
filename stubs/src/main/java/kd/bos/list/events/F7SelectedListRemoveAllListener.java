/* Stand-in for the platform: hears the user remove all items from an F7 selected list. */
package kd.bos.list.events;

public interface F7SelectedListRemoveAllListener {

    void removeAll(F7SelectedListRemoveEvent e);
}
