/* Stand-in for the platform: the designer metadata of a radio button; the buttons of one group share one value, the item of the button picked. */
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {

    /** The key of the radio group (the field holding the value). */
    public void setGroup(String group) {
        props.put("group", group);
    }

    /** The value this button gives its group. */
    public void setItems(String items) {
        props.put("items", items);
    }
}
