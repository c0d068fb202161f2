/*
 * Supplies the steps of a stepper widget from a list handed in through setSteps. The stepper asks
 * for the count and for each step by position, and both read that list, so setSteps must be called
 * before the adapter is used.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.galmerio.kfs.client.ui.device.WizardStep;

import java.util.List;

public class WizardStepAdapter extends com.stepstone.stepper.adapter.AbstractFragmentStepAdapter {

	/**
	 * Null until setSteps is called; getCount and createStep both read it.
	 */
	private List<WizardStep> steps;

	public WizardStepAdapter(FragmentManager fm, Context context) {
		super(fm, context);
	}

	public void setSteps(List<WizardStep> steps) {
		this.steps = steps;
	}

	@Override
	public com.stepstone.stepper.Step createStep(int position) {
		// Returns the WizardStep stored at that position; the same instance is handed back each
		// time.
		return steps.get(position);
	}

	@Override
	public int getCount() {
		return steps.size();
	}
}
