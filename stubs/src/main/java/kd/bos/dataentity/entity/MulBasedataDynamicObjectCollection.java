/* Stand-in for the platform: the value of a multi-select base data field; each row holds the chosen object in "fbasedataid". */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(Object parent) {
        super(rowType(), parent);
    }

    private static DynamicObjectType rowType() {
        DynamicObjectType type = new DynamicObjectType("mulbasedata");
        type.addProperty(new DynamicSimpleProperty("pkid", Long.class, null));
        DynamicComplexProperty ref = new DynamicComplexProperty();
        ref.setName("fbasedataid");
        type.addProperty(ref);
        type.addProperty(new DynamicSimpleProperty("fbasedataid_id", Object.class, null));
        return type;
    }

    /** Adds a row for a chosen base data object. */
    public DynamicObject addBasedata(DynamicObject basedata) {
        DynamicObject row = addNew();
        row.set("fbasedataid", basedata);
        row.set("fbasedataid_id", basedata.getPkValue());
        return row;
    }
}
