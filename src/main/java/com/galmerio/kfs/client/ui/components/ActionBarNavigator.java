/*
 * Sets the hosting activity's action bar title to an entry of the client_nav_list string array,
 * chosen by a menu position.
 */
package com.galmerio.kfs.client.ui.components;

import android.support.v7.app.AppCompatActivity;

import com.galmerio.kfs.R;

public class ActionBarNavigator {
    private AppCompatActivity activity;

    public ActionBarNavigator(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void selectItem(int menuId) {
        String[] array = activity.getResources().getStringArray(R.array.client_nav_list);

        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            // menuId is used directly as the array index, so it must be within the array's bounds.
            // Nothing changes when the activity has no support action bar.
            activity.getSupportActionBar().setTitle(array[menuId]);
        }
    }
}
