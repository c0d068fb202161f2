package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.galmerio.kfs.R;

/**
 * Applies the refresh-indicator colour on construction, so swipeRefreshLayout must be non-null
 * when the object is created.
 */
public class SwipeRefreshLayoutManager {

    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity activity;

    public SwipeRefreshLayoutManager(Activity activity, SwipeRefreshLayout swipeRefreshLayout) {
        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
        setSwipeRefreshIndicatorColor(R.color.swipe_refresh_indicator_color);

    }

    /**
     * 
     * [Method Summary] set swipe refresh indicator
     * 
     * @param resourceId
     *            indicator color id.
     */
    public void setSwipeRefreshIndicatorColor(int resourceId) {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, resourceId));
    }

    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }


    /**
     * Refresh is allowed when the view with id viewToCheckVisibility is shown, for example an
     * empty-state view; otherwise it is allowed only when the list is scrolled fully to its top.
     */
    public void setOnChildScrollUp(final ListView viewToCheckTopMostItem,final int viewToCheckVisibility) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
                    boolean scrollUp = true;
                    // findViewById looks only within the refresh layout, so the id must exist
                    // there or this line throws.
                    if(swipeRefreshLayout.findViewById(viewToCheckVisibility).getVisibility() == View.VISIBLE){
                        scrollUp = false;
                    }else{
                        scrollUp = viewToCheckTopMostItem.canScrollVertically(-1);
                    }
                    return scrollUp;
                }

            });
        }
    }

}
