/* Stand-in for the platform: a control the user can click (buttons, labels, images, vectors). */
package kd.bos.form.control.events;

public interface ISuportClick {

    void addClickListener(ClickListener listener);
}
