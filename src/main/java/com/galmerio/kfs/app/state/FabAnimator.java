/*
 * Wraps the activity's floating action button so its icon can be swapped with a shrink-then-grow
 * animation and the button shown or hidden. initFab must run once the activity's layout contains
 * the fab view. Until then, or if the layout has no such view, fab stays null, every method does
 * nothing and getFab returns null. The no-argument constructor leaves activity null, so initFab on
 * that instance throws NullPointerException.
 */
package com.galmerio.kfs.app.state;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.galmerio.kfs.R;

public class FabAnimator {

    private FloatingActionButton fab;
    private AppCompatActivity activity;

    public FabAnimator() {

    }

    public FabAnimator(AppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    public void initFab(){
        if(activity.findViewById(R.id.fab) != null) {
            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        }
    }

    /**
     * The icon changes only when the shrink ends: a 150 ms decelerating scale from 100% to 20%
     * about the centre, then setImageResource, then a 100 ms accelerating scale back to 100%.
     * clearAnimation first stops any animation already running on the button.
     */
    public void swapIconAnimated(int drawableId) {

        final int iconResId = drawableId;

        if (fab != null) {
            fab.clearAnimation();

            ScaleAnimation shrinkAnim = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            shrinkAnim.setDuration(150);
            shrinkAnim.setInterpolator(new DecelerateInterpolator());
            shrinkAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {

                    fab.setImageResource(iconResId);

                    ScaleAnimation expandAnim = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    expandAnim.setDuration(100);
                    expandAnim.setInterpolator(new AccelerateInterpolator());

                    fab.startAnimation(expandAnim);
                }
            });

            fab.startAnimation(shrinkAnim);
        }
    }

    public FloatingActionButton getFab(){
        return fab;
    }

    /**
     * Any mode other than View.VISIBLE, such as INVISIBLE or GONE, hides the button.
     */
    public void toggleFab(int mode) {
        if (fab != null) {
            if (mode == View.VISIBLE) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }
}
