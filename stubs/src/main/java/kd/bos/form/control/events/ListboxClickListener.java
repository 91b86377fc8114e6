/* Stand-in for the platform: told when an item of a list box is clicked. */
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent evt);
}
