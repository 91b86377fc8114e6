/* Stand-in for the platform: told when the user turns a page of a grid or list. */
package kd.bos.form.events;

public interface PagerClickListener {

    void pagerClick(PagerClickEvent e);
}
