package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * CheckableRelativeLayout is just a regular RelativeLayout view that can be
 * checked. This is for use in contextual mode selection of ListView items (Or
 * other AdapterView classes).
 * */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * Is this item checked or not ?
	 */
	private boolean checked = false;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Adds nothing to RelativeLayout's own inflate handling.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}

	/**
	 * Set the visibility state of this view and all descendant views.
	 * 
	 * @param visibility
	 *            One of {@link #VISIBLE}, {@link #INVISIBLE}, or {@link #GONE}.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Children are changed before the layout itself, and each child is given the same value. A
		// later setVisibility on the parent overrides whatever a child was set to before.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != null) {
				child.setVisibility(visibility);
			}
		}
		super.setVisibility(visibility);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for so CHECKED_STATE_SET can be merged in without overflowing
		// the array.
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

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
