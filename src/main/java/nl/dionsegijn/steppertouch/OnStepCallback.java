/*
 * Declares one callback that receives a new count and a pushed flag.
 */
package nl.dionsegijn.steppertouch;

public interface OnStepCallback {
    void onStep(int newCount, boolean pushed);
}
