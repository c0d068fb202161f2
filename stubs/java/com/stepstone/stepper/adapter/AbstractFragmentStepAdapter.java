// Stand-in for the material-stepper library (com.stepstone.stepper), which no registry serves.
// Pager adapter whose pages are the Fragment steps that createStep gives.
package com.stepstone.stepper.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.stepstone.stepper.Step;

public abstract class AbstractFragmentStepAdapter extends FragmentPagerAdapter {

    protected final Context context;
    /** The step objects the pager shows, by position (the pager may reuse a fragment it added before). */
    private final SparseArray<Step> shownSteps = new SparseArray<>();

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /** The step at the given position; it must be a Fragment. */
    public abstract Step createStep(int position);

    @Override
    public Fragment getItem(int position) {
        return (Fragment) createStep(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        shownSteps.put(position, (Step) item);
        return item;
    }

    /** The step the pager shows at the given position, or a new one when it has shown none yet. */
    public Step findStep(int position) {
        Step step = shownSteps.get(position);
        return step != null ? step : createStep(position);
    }
}
