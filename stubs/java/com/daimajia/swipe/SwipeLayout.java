// Stand-in for the swipe-layout library (com.daimajia.swipe:library), which no registry serves.
// Only the members the project calls. The last child is the surface; a horizontal drag on it
// reveals the child below it (the bottom view) while swiping is enabled.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private boolean swipeEnabled = true;
    private float downX, downY, startOffset;
    private boolean dragging;
    private final int touchSlop;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled && getSurface() != null) {
            getSurface().setTranslationX(0);
        }
    }

    private View getSurface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        View bottom = getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurface() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurface();
        if (!swipeEnabled || surface == null) {
            return super.onTouchEvent(ev);
        }
        int reveal = getRevealWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float offset = startOffset + ev.getX() - downX;
                surface.setTranslationX(Math.max(-reveal, Math.min(reveal, offset)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float current = surface.getTranslationX();
                float target = Math.abs(current) > reveal / 2f ? Math.signum(current) * reveal : 0;
                surface.setTranslationX(target);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
