/* Stand-in for the platform: an icon drawn from a font; the user may click it. */
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Vector extends Control implements ISuportClick {

    public void setFontClass(String fontClass) {
        show("fontClass", fontClass);
    }
}
