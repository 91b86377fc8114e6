/* Stand-in for the platform: hears clicks on a bill list's hyperlink cells. */
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
