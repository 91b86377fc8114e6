/* Stand-in for the platform: told when the user moves a wizard to another step. */
package kd.bos.form.control.events;

public interface WizardStepsListener {

    void update(StepEvent e);
}
