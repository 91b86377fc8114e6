/* Stand-in for the platform: the view of a bill or base data form. */
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import standin.Meta;

public class BillView extends FormView implements IBillView {

    /** The key of a bill's main toolbar. */
    public static final String MAIN_TOOLBAR = "tbmain";

    public BillView(FormShowParameter fsp, Meta.Form meta) {
        super(fsp, meta);
    }

    /** A bill's plug-ins hear the item clicks of its main toolbar without registering for them. */
    public void listenMainToolbar() {
        Control bar = getControls().get(MAIN_TOOLBAR);
        if (bar instanceof Toolbar) {
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof ItemClickListener) {
                    ((Toolbar) bar).addItemClickListener((ItemClickListener) p);
                }
            }
        }
    }
}
