/* Stand-in for the platform: makes the right kind of view for a form (form, bill or list); Forms.createData binds its data. */
package standin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

final class Views {

    private Views() {
    }

    static FormView create(FormShowParameter fsp, Meta.Form meta) {
        if (fsp instanceof ListShowParameter) {
            return new ListView(fsp, meta);
        }
        return meta.stored() ? new BillView(fsp, meta) : new FormView(fsp, meta);
    }

    static List<String> pluginClasses(FormView view) {
        return view instanceof ListView ? view.getMeta().listPlugins : view.getMeta().plugins;
    }

    static Object pkId(FormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        return fsp instanceof BillShowParameter ? ((BillShowParameter) fsp).getPkId() : null;
    }

    static ListSelectedRowCollection selectedRows(FormView view) {
        return view instanceof ListView ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
