/* Stand-in for the platform: the edit control of a base data field. The user may type in it (lookup list), pick a record, type a number, or pick records in the base data list it opens. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    /** The user types a text (args: [field key, text, …]): the lookup list shows up to 10 records whose number or name holds it. */
    public void getLookUpList(List<Object> args) {
        String text = args.size() > 1 && args.get(1) != null ? args.get(1).toString() : "";
        List<String> found = new ArrayList<>();
        String entity = baseEntityId();
        if (entity != null) {
            for (DynamicObject o : standin.Store.query(entity, new QFilter[0])) {
                String number = o.getString("number");
                String name = o.getString("name");
                if (found.size() < 10 && (contains(number, text) || contains(name, text))) {
                    found.add(o.getPkValue() + " " + number + " " + name);
                }
            }
        }
        show("lookUpList", found);
    }

    /** The user picks a record of the lookup list (args: [primary key]). */
    public void setItemByIdFromClient(List<Object> args) {
        if (args != null && !args.isEmpty()) {
            getModel().setValue(key, args.get(0));
        }
    }

    /** The user types a record's number (or id) in the field; row is the entry row, -1 for a head field. */
    public void setItemByNumber(String number, int row) {
        getModel().setValue(key, number, row);
    }

    /** The base data list opened from this field closed: the records picked there become the value. */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() instanceof ListSelectedRowCollection) {
            Object[] pks = ((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues();
            getModel().setValue(key, this instanceof MulBasedataEdit ? pks : (pks.length == 0 ? null : pks[0]));
        }
    }

    private String baseEntityId() {
        IDataEntityProperty p = getModel() == null ? null : getModel().getDataEntityType().getProperty(key);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    private static boolean contains(String s, String text) {
        return s != null && s.contains(text);
    }
}
