/* Stand-in for the platform: told when a count-down timer runs out. */
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
