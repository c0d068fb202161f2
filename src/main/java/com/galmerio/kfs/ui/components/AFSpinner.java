package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports every setSelection call to its listener, even when the position is
 * already selected, which the base Spinner skips.
 */
public class AFSpinner extends Spinner {

    public AFSpinner(Context context) {
        super(context);
    }

    public AFSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AFSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {

        // Read before calling super, because afterwards the selected position always equals the
        // new one.
        boolean sameSelected = position == getSelectedItemPosition();

        super.setSelection(position);

        if (sameSelected && getOnItemSelectedListener() != null) {

            // Called only when the position did not change. A changed position is left to the base
            // class, so the listener is not called twice. A spinner with no listener set is
            // skipped here.
            getOnItemSelectedListener()
                    .onItemSelected(
                            this,
                            getSelectedView(),
                            position,
                            getSelectedItemId());

        }

    }

    @Override
    public void setSelection(int position, boolean animate) {

        // Same check as the one-argument overload, made before super changes the selection.
        boolean sameSelected = position == getSelectedItemPosition();

        super.setSelection(position, animate);

        if (sameSelected && getOnItemSelectedListener() != null) {

            getOnItemSelectedListener()
                    .onItemSelected(
                            this,
                            getSelectedView(),
                            position,
                            getSelectedItemId());

        }

    }

}
