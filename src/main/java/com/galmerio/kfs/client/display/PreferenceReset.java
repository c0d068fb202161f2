package com.galmerio.kfs.client.display;

import android.content.Context;

import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.util.AppPreferences;

import java.util.HashSet;

public class PreferenceReset {

    /**
     * Reset user specific information
     * @param appContext the Android app context
     */
    public static void reset(Context appContext){
        AppPreferences.setKfsUser(appContext, "");
        AppPreferences.setKfsCookies(appContext,new HashSet<String>());
        AppPreferences.setFirstBoot(appContext,true);
        AppPreferences.setKfsCurrentGroupListItem(appContext,false);
        AppPreferences.setKfsPinnedGroupListItem(appContext,null);
        // Leaves the temporary-password flag set after a reset, so isFlagSet returns true until
        // something calls setFlag(false).
        setFlag(appContext,true);
        // Runs after the preferences are cleared, so a client built later starts from the emptied
        // user and cookie state.
        ApiClient.clearInstance();
    }

    /**
     * Set a flag indicating that the user is using a temporary password.
     * @param appContext Android app context
     * @param flag indication of temporary password
     */
    public static void setFlag(Context appContext, boolean flag) {
        AppPreferences.setKfsTemporaryPassword(appContext,flag);
    }

    /**
     * Is the user currently using a temporary password.
     * @param appContext Android app context
     * @return True if the user is using a temporary password, otherwise false.
     */
    public static boolean isFlagSet(Context appContext) {
        return AppPreferences.isKfsTemporaryPassword(appContext);
    }

}
