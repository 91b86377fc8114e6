/* Stand-in for the platform: the base of bill form plug-ins; its view is a bill's (IBillView) and its model a bill's (IBillModel). */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** The key of a bill form's main toolbar. */
    private static final String MAIN_TOOLBAR = "tbmain";

    /** The plug-in hears the item clicks of the bill's main toolbar. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(MAIN_TOOLBAR);
    }
}
