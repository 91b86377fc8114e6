/* Stand-in for the platform: a button. */
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Button extends Control implements ISuportClick {

    public void setText(String text) {
        show("text", text);
    }
}
