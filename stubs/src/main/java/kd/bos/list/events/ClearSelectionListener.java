/* Stand-in for the platform: hears a bill list clear its selection. */
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {

    void clearSelection(EventObject e);
}
