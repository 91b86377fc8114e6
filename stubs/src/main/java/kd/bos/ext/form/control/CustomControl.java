/* Stand-in for the platform: a custom (client-side) control. It keeps the data sent to it; events the client sends go to the plug-ins' customEvent. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public class CustomControl extends Control {

    /** Sends data to the control on the client. */
    public void setData(Object data) {
        show("data", data);
    }

    /** The control on the client sends an event: every plug-in of the form hears it. */
    public void sendEvent(String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        view.getService(FormViewPluginProxy.class).fire(p -> p.customEvent(e));
    }
}
