/* Stand-in for the platform: a wizard showing steps; the user moving to a step tells the listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {

    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Shows a step and its status, e.g. {currentStep: 1, currentStatus: "error"}. */
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        show("currentStep", currentStep);
    }

    /** The user moves to a step (from 0). */
    public void step(int step) {
        for (WizardStepsListener l : new ArrayList<>(listeners)) {
            l.update(new StepEvent(this, step));
        }
    }
}
