/* Stand-in for the platform: told when the user enters a search text. */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
