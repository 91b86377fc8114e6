/* Stand-in for the platform: the view of a list; it shows the listed entity's stored records, and the user selects rows. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Meta;
import standin.Screen;
import standin.Store;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(FormShowParameter fsp, Meta.Form meta) {
        super(fsp, meta);
    }

    public String getBillFormId() {
        String id = fsp instanceof ListShowParameter ? ((ListShowParameter) fsp).getBillFormId() : null;
        return id != null ? id : meta.id;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The user selects rows by their index in the list. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            DynamicObject o = rows.get(i);
            ListSelectedRow row = new ListSelectedRow(o.getPkValue());
            row.setNumber(o.getString("number"));
            row.setName(o.getString("name"));
            row.setBillStatus(o.containsProperty("billstatus") ? o.getString("billstatus") : null);
            selected.add(row);
        }
        log("selected " + selected.size() + " row(s)");
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void refresh() {
        rows = Store.query(getBillFormId(), null);
        log("list " + getBillFormId() + ": " + rows.size() + " row(s)");
        for (int i = 0; i < rows.size(); i++) {
            log("  " + i + ": " + Screen.text(rows.get(i).getValues()));
        }
    }
}
