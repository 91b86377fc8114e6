/* Stand-in for the platform: the user moved a wizard to a step. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    /** The step the user chose (from 0). */
    public int getValue() {
        return value;
    }
}
