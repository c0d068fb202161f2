/*
 * Saves the signed-in user's response as a JSON string in app preferences and reads it back, and
 * offers static helpers that turn role codes and yes/no flags into localized text. The instance
 * methods share one static Gson that the constructor creates, so they work only after an instance
 * exists, which getInstance ensures. The static helpers never touch that Gson. Every read parses
 * the stored string again, with nothing cached between calls.
 */
package com.galmerio.kfs.client.display;

import android.content.Context;

import com.google.gson.Gson;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.model.UserResponse;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.util.AppPreferences;

public class SessionHelper {

    private static SessionHelper instance;
    /**
     * Static but assigned in the constructor, so each new SessionHelper replaces the Gson that
     * every instance uses.
     */
    private static Gson gson;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static SessionHelper getInstance() {
        if(instance == null) {
            instance = new SessionHelper();
        }
        return instance;
    }

    public SessionHelper() {
        gson = new Gson();
    }

    //Method to save user session in JSON format
    public void saveSession(Context context, UserResponse userResponse) {
        // The whole response is serialized and stored, replacing any session saved before.
        String jsonUser = gson.toJson(userResponse);
        AppPreferences.setKfsUser(context, jsonUser);
    }

    //Method to parse user session (JSON string)
    public UserResponse parseSession(Context context, String jsonUser) {
        UserResponse user = gson.fromJson(jsonUser, UserResponse.class);
        return user;
    }

    //Method to get user account details
    public UserInfo getSessionAccount(Context context) {
        UserInfo userInfo = null;
        String userSession = AppPreferences.getKfsUser(context);
        // Gson returns null for null input, and the check below turns that into a null result
        // instead of an exception.
        UserResponse userResponse = gson.fromJson(userSession, UserResponse.class);
        if(userResponse != null) {
            userInfo = userResponse.getUser();
        }
        return userInfo;
    }

    //Method to get permission codes for user
    public int[] getAccountCodes(Context context) {
        String userSession = AppPreferences.getKfsUser(context);
        UserResponse userResponse = gson.fromJson(userSession, UserResponse.class);
        // Expects a session saved earlier: unlike getSessionAccount, there is no null check before
        // getUser is called.
        return userResponse.getUser().getPermissions();
    }

    //Method to join words with a space in between
    public static String joinWords(String s1, String s2) {
        StringBuilder sb = new StringBuilder();
        // For example "Service" and "Desk" give "Service Desk".
        sb.append(s1).append(" ").append(s2);
        return sb.toString();
    }

    //Method to get the label for the user role
    public static String getUserRoleLabel(int role, Context context) {
        // fromCode's result is checked for null, so an unknown code, or a role with no case below,
        // ends at the empty string.
        UserRole userRole = UserRole.fromCode(role);
        if(userRole!=null){
            switch(userRole) {
                case SYSTEM_ADMIN:
                    return context.getString(R.string.USER_ROLE_SYSTEM_ADMIN);
                case MANAGER:
                    return context.getString(R.string.USER_ROLE_MANAGER);
                case SERVICE:
                    return context.getString(R.string.USER_ROLE_SERVICE);
                case ANALYST:
                    return context.getString(R.string.USER_ROLE_ANALYST);
                case CUSTOMER:
                    return context.getString(R.string.USER_ROLE_CUSTOMER);
            }
        }

        return "";
    }

    public static UserRole getUserRole(int code) {
        UserRole userRole = UserRole.fromCode(code);
        return userRole;
    }

    public static String getYesNoLabel(boolean yesNo, Context context) {
        if(yesNo) {
            return context.getString(R.string.STATUS_YES_BUTTON);
        } else {
            return context.getString(R.string.STATUS_NO_BUTTON);
        }
    }
}
