/* Stand-in for the platform: the edit control of a field. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        show("mustInput", mustInput);
    }

    /** The field's title (a grid column's header for an entry's field). */
    public void setCaption(LocaleString caption) {
        show("caption", caption);
    }

    /** The key of the field this control edits (its own key). */
    public String getFieldKey() {
        return key;
    }

    /** Shows or hides the field (a grid column when the field is an entry's). */
    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, key);
    }

    /** Enables or disables the field in one row of its entry. */
    public void setEnable(String entryKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
