/* Stand-in for the platform: hears the user reorder an F7 selected list. */
package kd.bos.list.events;

public interface F7SelectedListSortListener {

    void sort(F7SelectedListSortEvent e);
}
