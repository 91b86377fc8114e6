/* Stand-in for the platform: the base of bill form plug-ins; its view is a bill's (IBillView) and its model a bill's (IBillModel). */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
