// Stand-in for the material-stepper library (com.stepstone.stepper), which no registry serves.
// A page of a StepperLayout: asked to verify itself before the stepper moves on.
package com.stepstone.stepper;

public interface Step {

    /** Returns null when the step is valid, else the error that keeps the stepper on this step. */
    VerificationError verifyStep();

    /** Called when the step becomes the current one. */
    void onSelected();

    /** Called with the error verifyStep returned. */
    void onError(VerificationError error);
}
