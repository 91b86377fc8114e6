/* Stand-in for the platform: hears row clicks on a bill list. */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent e);
}
