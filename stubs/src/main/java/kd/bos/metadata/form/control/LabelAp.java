/* Stand-in for the platform: the designer metadata of a label. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    @Override
    protected String runtimeType() {
        return "Label";
    }
}
