/* Stand-in for the platform: a panel showing HTML content. */
package kd.bos.form.control;

public class Html extends Control {

    /** Shows this HTML (the platform's own spelling). */
    public void setConent(String content) {
        show("content", content);
    }
}
