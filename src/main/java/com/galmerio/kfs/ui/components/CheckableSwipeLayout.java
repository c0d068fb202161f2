package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.daimajia.swipe.SwipeLayout;

/**
 * SwipeLayout with a checked state added, so AdapterView selection can mark swipe rows as checked.
 */
public class CheckableSwipeLayout extends SwipeLayout implements Checkable {

    /**
     * Is this item checked or not ?
     */
    private boolean checked = false;
    
    public CheckableSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableSwipeLayout(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // refreshDrawableState rebuilds the state through onCreateDrawableState below, which adds
        // state_checked.
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, the single entry in CHECKED_STATE_SET.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * State set added to the drawable state while this view is checked.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
}
