/* Stand-in for the platform: hears a bill list after it showed its rows. */
package kd.bos.list.events;

import java.util.EventObject;

public interface AfterBindDataListener {

    void afterBindData(EventObject e);
}
