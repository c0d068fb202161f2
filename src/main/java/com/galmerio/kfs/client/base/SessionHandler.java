package com.galmerio.kfs.client.base;

import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Purpose: Provides access to session related methods (redirect, reset preference, etc)
 *
 */

public abstract class SessionHandler {
    /**
     * Redirect user to login screen after resetting the preferences
     */
    protected void redirectToLogin(Context context) {
        // Preferences are cleared before the login screen starts, so the new screen never sees the
        // old session.
        PreferenceReset.reset(context);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because the context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        AccessLogger.getInstance().logServer("Redirect back to login screen, authentication token has already been expired...", "INFO: ");
    }


    /**
     * Process an input response status and return an error code in integer value
     *
     * @param status status object from the response
     * @return an error code in integer value, 710 when there is no status
     */
    protected int resolveErrorCode(ResponseStatus status) {
        // 710 is returned when the response carried no status object.
        int error = 710;
        if (null != status) {
            error = status.getCode();
        }
        return error;
    }
}
