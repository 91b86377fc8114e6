/* Stand-in for the platform: the designer metadata of a field's edit control. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
        props.put("field", field.toMap());
    }

    public void setLabelDirection(String labelDirection) {
        props.put("labelDirection", labelDirection);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("quickAddNew", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    @Override
    protected String runtimeType() {
        return field == null ? "FieldEdit" : field.editType();
    }
}
