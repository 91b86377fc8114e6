/* Stand-in for the platform: a count-down timer on the client. When it runs out (a user-side event here) the listeners hear of it. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();
    /** Started and not released since. */
    private boolean started;

    public void addCountDownListener(CountDownListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Sets the seconds to count; a timer that was started counts again from this. */
    public void setDuration(int seconds) {
        show("duration", seconds);
        if (started) {
            show("running", true);
        }
    }

    public void start() {
        started = true;
        show("running", true);
    }

    public void pause() {
        show("running", false);
    }

    /** Frees the timer; it does not run again until started. */
    public void release() {
        started = false;
        show("running", false);
    }

    public boolean isRunning() {
        return Boolean.TRUE.equals(state("running"));
    }

    /** The time runs out: a running timer stops and tells the listeners; a stopped one does nothing. */
    public void end() {
        if (!isRunning()) {
            return;
        }
        show("running", false);
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
