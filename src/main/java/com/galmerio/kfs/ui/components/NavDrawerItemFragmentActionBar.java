/*
 * Sets the support action bar title to the entry of R.array.action_list at a given navigation
 * position. Nothing is changed when the activity has no support action bar.
 */
package com.galmerio.kfs.ui.components;

import android.support.v7.app.AppCompatActivity;

import com.galmerio.kfs.R;

public class NavDrawerItemFragmentActionBar
{

    private AppCompatActivity activity;
    /**
     * Drawer positions 0 to 4. setActionBar indexes the title array with the position it is given,
     * so the array must hold an entry at that index.
     */
    public final static int NAV_DEVICE_LIST_POSITION = 0;
    public final static int NAV_PHOTO_LIST_POSITION = 1;
    public final static int NAV_TASK_LIST_POSITION = 2;
    public final static int NAV_CONFIGURATION_LIST_POSITION = 3;
    public final static int NAV_FW_PACKAGE_LIST_POSITION = 4;

    public NavDrawerItemFragmentActionBar( AppCompatActivity act )
    {
        activity = act;
    }

    public void setActionBar( int position )
    {
        String[] actionList = activity.getResources().getStringArray( R.array.action_list );

        if( activity.getSupportActionBar() != null )
        {
            activity.getSupportActionBar().setDisplayShowTitleEnabled( true );
            activity.getSupportActionBar().setTitle( actionList[ position] );
        }

    }
}
