/*
 * Abstract fragment base that joins BaseFragment with the stepper library's Step interface.
 */
package com.galmerio.kfs.client.ui.device;

import com.galmerio.kfs.client.base.BaseFragment;
import com.stepstone.stepper.Step;

public abstract class WizardStep extends BaseFragment implements Step {

}
