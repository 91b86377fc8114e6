/* Stand-in for the platform: a text label. */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        show("text", text);
    }

    public String getText() {
        return (String) state("text");
    }
}
