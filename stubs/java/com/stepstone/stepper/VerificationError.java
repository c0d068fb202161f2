// Stand-in for the material-stepper library (com.stepstone.stepper), which no registry serves.
// The result of a failed Step.verifyStep.
package com.stepstone.stepper;

public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
