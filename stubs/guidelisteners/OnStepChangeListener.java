// Stand-in for the per-target listener of the spotlight-style guide overlay library (not served
// by any registry): told when the overlay moves onto a step and when it leaves it.
package guidelisteners;

public interface OnStepChangeListener<T> {
    void onStarted(T step);

    void onEnded(T step);
}
