/*
 * Opens one of three screens for a profile menu index through ResultLauncherView.startForResult.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.client.ui.activities.ChangeUserPasswordActivity;
import com.galmerio.kfs.client.ui.activities.ViewProfileActivity;
import com.galmerio.kfs.client.view.ResultLauncherView;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;

public class ProfileNavigator {
    private ResultLauncherView view;
    private Context context;

    public ProfileNavigator(ResultLauncherView object, Context context) {
        this.view = object;
        this.context = context;
    }

    /**
     * 0 opens ViewProfileActivity with request code 100. 2 opens NavDrawerMainActivity, and any
     * other value, such as 1, opens ChangeUserPasswordActivity, both with code 0.
     */
    public void navigateTo(int selected) {
        int code = 0;
        Intent intent;
        if (selected == 0) {
            code = 100;
            intent = new Intent(context, ViewProfileActivity.class);
        } else if (selected == 2) {
            intent = new Intent(context, NavDrawerMainActivity.class);
        } else {
            intent = new Intent(context, ChangeUserPasswordActivity.class);
        }
        view.startForResult(intent, code);
    }

}
