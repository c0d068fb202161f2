// Stand-in for the material-stepper library (com.stepstone.stepper), which no registry serves.
// A wizard: the steps of its adapter in a pager that only the buttons move, with Back and
// Next/Complete buttons built in code. Next asks the current step to verify itself first.
package com.stepstone.stepper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    private final ViewPager pager;
    private final Button backButton;
    private final Button nextButton;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private int currentStep;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        backButton = new Button(context);
        backButton.setText("Back");
        nextButton = new Button(context);
        buttons.addView(backButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(nextButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        currentStep = 0;
        pager.setAdapter(adapter);
        pager.setCurrentItem(0, false);
        updateButtons();
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    /** Shows the next button dimmed while the current step is known to be invalid. */
    public void setNextButtonVerificationFailed(boolean verificationFailed) {
        nextButton.setAlpha(verificationFailed ? 0.5f : 1f);
    }

    private void onNextClicked() {
        if (adapter == null) {
            return;
        }
        VerificationError error = adapter.findStep(currentStep).verifyStep();
        if (error != null) {
            adapter.findStep(currentStep).onError(error);
            if (listener != null) {
                listener.onError(error);
            }
        } else if (currentStep == adapter.getCount() - 1) {
            if (listener != null) {
                listener.onCompleted(nextButton);
            }
        } else {
            selectStep(currentStep + 1);
        }
    }

    private void onBackClicked() {
        if (currentStep > 0) {
            selectStep(currentStep - 1);
        } else if (listener != null) {
            listener.onReturn();
        }
    }

    private void selectStep(int position) {
        currentStep = position;
        pager.setCurrentItem(position, false);
        updateButtons();
        adapter.findStep(position).onSelected();
        if (listener != null) {
            listener.onStepSelected(position);
        }
    }

    private void updateButtons() {
        boolean last = adapter != null && currentStep == adapter.getCount() - 1;
        nextButton.setText(last ? "Complete" : "Next");
    }
}
