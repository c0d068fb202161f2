/*
 * Provides small navigation helpers for a screen. It posts a non-null Runnable to a Handler,
 * updates a title through the TextMessageView after back-stack changes, and forwards a FAB click
 * to a fragment.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.view.TextMessageView;

public class NavigationHelper {

    private Context context;
    private TextMessageView listener;

    public NavigationHelper(Context context, TextMessageView textMessageView){
        this.context = context;
        this.listener = textMessageView;
    }

    public void post(Handler handler, Runnable runnable){
        if(runnable != null){
            handler.post(runnable);
        }
    }

    public void handleBackStackChange(FragmentManager fragmentManager){
        String title;
        final int frag = fragmentManager.getBackStackEntryCount();
        // An empty back stack clears the title. Otherwise the title is set only when the fragment
        // in frame_container carries the NAV_GROUPS tag; any other tag leaves the title unchanged.
        if(frag == 0){
            listener.clearText();
        } else {
            Fragment current = fragmentManager.findFragmentById(R.id.frame_container);
            if(current != null){
                if(current.getTag().equals(context.getString(R.string.NAV_GROUPS))){
                    title = context.getString(R.string.NAV_GROUPS);
                    listener.showText(title);
                }
            }
        }
    }

    public void triggerFabClick(Fragment fragment){
        if(fragment != null){
            // The fragment must implement FabClickListener, or this cast throws
            // ClassCastException.
            FabClickListener listener = (FabClickListener) fragment;
            listener.onFabClick();
        }
    }
}
