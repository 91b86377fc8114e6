/* Stand-in for the platform: the edit control of a drop-down field. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        show("items", comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
