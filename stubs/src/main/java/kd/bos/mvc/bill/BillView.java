/* Stand-in for the platform: the view of a bill or base data form. */
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Meta;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter fsp, Meta.Form meta) {
        super(fsp, meta);
    }
}
