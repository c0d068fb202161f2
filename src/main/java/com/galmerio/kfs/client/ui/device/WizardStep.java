/*
 * Abstract fragment base that joins BaseFragment with the stepper library's c_2 interface.
 */
package com.galmerio.kfs.client.ui.device;

import com.galmerio.kfs.client.base.BaseFragment;
import com.stepstone.stepper.c_2;

public abstract class WizardStep extends BaseFragment implements c_2 {

}
