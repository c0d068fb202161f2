/*
 * Base activity that most screens extend, centred on runtime permissions held in a
 * PermissionManager. A subclass must call setPermissionManager before any permission check or
 * onResume, or those calls throw. onResume picks between an explanation dialog and a snack bar.
 * onRequestPermissionsResult writes never-ask-again flags to AppPreferences, and onResume and the
 * camera and location request paths read those flags back. The class also fills AppState.deviceId
 * from preferences, refreshes device status after a result, maps release and package type values
 * to localized labels, and forwards events to AppState's UI handler and MainScreenController.
 */
package com.galmerio.kfs.ui.screens;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.PermissionManager;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.components.SavingMonitor;
import com.galmerio.kfs.ui.event.ScreenChangeEvent;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

public class BaseScreen extends AppCompatActivity {

    /**
     * Set after the explanation dialog has been shown once in this instance, so a later onResume
     * shows only the snack bar.
     */
    private boolean permissionRequested;
    /**
     * Copy of the preference isRequiredPermissionNeverAskAgain, reloaded on every onResume.
     */
    private boolean requiredPermissionNeverAskAgain;
    /**
     * Null until setPermissionManager runs. Every permission method and onResume dereference it.
     */
    private PermissionManager permissionManager;

    static {
        // Runs once when the class loads, before any subclass inflates a layout, so vector
        // drawables from resources work in every screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected void notifyScreenEvent(ScreenChangeEvent screenChangeEvent) {
        try {
            // A NullPointerException from this call, for example when AppState.handler is null,
            // is logged and swallowed, so callers never see it.
            AppState.handler.screenChangeEvent(screenChangeEvent);
        } catch (NullPointerException e) {
            AccessLogger.getInstance().logDevice("Error in notifyScreenEvent: " + e.getMessage(), "ERROR: ");
        }
    }

    protected void notifyPopupEvent(TaskEvent pEvent) {
        try {
            // Gets the controller through MainScreenController.refreshDeviceStatus() and hands it
            // the event. A null result is logged and swallowed the same way as in
            // notifyScreenEvent.
            MainScreenController c = MainScreenController.refreshDeviceStatus();
            c.onTaskResult(pEvent);
        } catch (NullPointerException e) {
            AccessLogger.getInstance().logDevice("Error in notifypopupevent: " + e.getMessage(), "ERROR: ");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Reports cancellation to any caller that started this screen for a result, then closes.
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call setContentView after super.onCreate replace this layout.
        setContentView(R.layout.layout_base_screen);

        // Loads the stored access token only when deviceId is empty, so a value set elsewhere is
        // kept. deviceId must not be null here.
        if (AppState.deviceId.isEmpty()) {
            AppState.deviceId = AppPreferences.getAccessToken(getApplicationContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Only request code 10005 with RESULT_OK triggers a refresh. Every other code or
            // result is ignored.
            case 10005:
                if (resultCode == RESULT_OK) {
                    refreshDeviceStatus();
                }
                break;
        }
    }

    private void refreshDeviceStatus() {
        TaskEvent event;
        // With a connection type other than NONE, this sends TaskEvent 2 with an empty message and
        // records the item's user name in SavingMonitor. Otherwise it sends TaskEvent 28 carrying
        // the DEVICE_INACTIVE text.
        if (AppState.lastItem.getConnectionType() != BugReport.ConnectionType.NONE) {
            event = new TaskEvent(2, "");
            SavingMonitor.getInstance().setRetrievingDev(AppState.lastItem.getUserName());
        } else {
            event = new TaskEvent(28, getString(R.string.DEVICE_INACTIVE));
        }

        // Registers the controller as AppState's dialog listener before delivering the event, so
        // the event goes to the current controller. The menu is then rebuilt.
        AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
        AppState.dialogListener.onTaskResult(event);
        supportInvalidateOptionsMenu();
    }

    protected String getReleaseType(String releaseType) {
        String returnVal = releaseType;
        // "Custom" and "Customized" map to the custom label and "Official" to the official label.
        // Any other string comes back unchanged (for example "Beta" returns "Beta"), and null
        // returns null.
        if (releaseType != null) {
            if (releaseType.equals("Custom") || releaseType.equals("Customized")) {
                returnVal = getString(R.string.PACKAGE_DETAILS_CUSTOM);
            } else if (releaseType.equals("Official")) {
                returnVal = getString(R.string.PACKAGE_DETAILS_OFFICIAL);
            }
        }
        return returnVal;
    }

    protected String getPackageType(int packageType) {
        String returnVal = "";
        // Only 500, 502 and 503 have labels. Any other value, such as 501, returns an empty
        // string.
        switch (packageType) {
            case 500:
                returnVal = getString(R.string.PACKAGE_DETAILS_TYPE_DEVICE);
                break;
            case 502:
                returnVal = getString(R.string.PACKAGE_DETAILS_TYPE_ENHANCEMENT);
                break;
            case 503:
                returnVal = getString(R.string.PACKAGE_DETAILS_TYPE_OPTIONAL);
                break;
        }
        return returnVal;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Read again on every resume, because onRequestPermissionsResult can change the preference
        // while the screen is paused.
        requiredPermissionNeverAskAgain = AppPreferences.isRequiredPermission(this, "isRequiredPermissionNeverAskAgain");

        // Notifications are cleared only when DownloadService is not running. cancelAll would
        // otherwise remove the notifications it shows.
        if (!isDownloadServiceRunning()) {

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
        // Branches in order: on first resume with missing permissions, show the explanation dialog
        // and mark it requested; on later resumes, show the snack bar; if never-ask-again is set,
        // show the snack bar every time; if permissions are granted but appContext is null,
        // dismiss a showing dialog and relaunch. When permissions are granted and appContext is
        // set, nothing happens.
        if (!allRequiredPermissionsGranted() && !requiredPermissionNeverAskAgain && !permissionRequested) {

            permissionManager.showPermissionExplanation(this);
            AppPreferences.setRequiredPermission(this, "isRequiredPermissionNeverAskAgain", false);
            permissionRequested = true;
        } else if (!allRequiredPermissionsGranted() && !requiredPermissionNeverAskAgain && permissionRequested) {

            permissionManager.showPermissionSnackBar(this);
        }
        // User never ask again for required permission.
        else if (!allRequiredPermissionsGranted() && requiredPermissionNeverAskAgain) {

            permissionManager.showPermissionSnackBar(this);
        }

        // When AppContext is null, hide the dialog.
        else if (allRequiredPermissionsGranted() && AppState.appContext == null) {
            if (permissionManager.permissionDialog != null && permissionManager.permissionDialog.isShowing()) {
                permissionManager.permissionDialog.dismiss();
                // Finishing and starting the same intent makes onCreate run again, now with the
                // permissions granted.
                finish();
                startActivity(getIntent());
            }
        }
    }

    /**
     * Set PermissionManager to back screens.
     *
     * @param activity activity.
     */
    protected void setPermissionManager(AppCompatActivity activity) {

        permissionManager = new PermissionManager(activity);
    }

    public boolean allRequiredPermissionsGranted() {

        // Throws NullPointerException when setPermissionManager has not been called.
        return permissionManager.hasAllPermissions(AppState.requiredPermissions);
    }

    public boolean areOptionalPermissionsGranted(String... permissions) {

        return permissionManager.hasAllPermissions(permissions);
    }

    public boolean isRequiredRationaleShown() {

        // Returns PermissionManager.shouldShowPhoneOrStorageRationale(). onRequestPermissionsResult
        // passes this result to setPrefDataUtilPermission as the rationale flag for the required
        // set.
        return permissionManager.shouldShowPhoneOrStorageRationale();
    }

    public boolean isOptionalPermissionRationaleShown(String permission) {

        // Returns PermissionManager.shouldShowRationale for the one permission. Cases 102 and 103 use it
        // as the rationale flag.
        return permissionManager.shouldShowRationale(permission);
    }

    public void showOptionalPermission(int requestCode, String... permissions) {

        // Handle location permission explanation.
        if (requestCode == 103) {
            requestLocationPermission(requestCode, permissions);
        }

        // Handle camera permission explanation.
        else if (requestCode == 102) {
            requestCameraPermission(requestCode, permissions);
        }
    }

    /**
     * Show location rationale snack bar or opens settings activity.
     *
     * @param requestCode permission request code.
     * @param permissions requested permissions.
     */
    private void requestLocationPermission(int requestCode, String[] permissions) {
        // Show runtime dialog.
        if (!AppPreferences.isRequiredPermission(this, "isLocationNeverAskAgain")) {

            // The location flag is written by case 103 of onRequestPermissionsResult. While it is
            // false, the rationale is shown; once it is true, only the settings snack bar appears.
            permissionManager.showPermissionRationale(requestCode, permissions);
        }
        // Show settings activity
        else {
            permissionManager.showSettingsSnackBar(this, getResources().getString(R.string.PERMISSION_DETAILS_LOCATION));
        }
    }

    /**
     * Show camera rationale snack bar or opens settings activity.
     *
     * @param requestCode permission request code.
     * @param permissions requested permissions.
     */
    private void requestCameraPermission(int requestCode, String[] permissions) {
        // Show camera dialog.
        if (!AppPreferences.isRequiredPermission(this, "isCameraNeverAskAgain")) {

            // Unlike location, the camera path asks for the permissions directly, without a
            // rationale step. Its flag is written by case 102.
            permissionManager.requestMissingPermissions(requestCode, permissions);
        }

        // Show settings activity
        else {
            permissionManager.showSettingsSnackBar(this, getResources().getString(R.string.PERMISSION_DIALOG_TITLE));
        }
    }

    public boolean isDownloadServiceRunning() {

        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on how many services are listed. The loop stops at the
        // first service whose class name equals DownloadService's.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }

        return isServiceRunning;
    }


    /**
     * Save the never-ask-again flag of a permission into preference.
     *
     * @param isRationaleShown denotes whether the rationale will be shown for permission.
     * @param permission preference key of the flag.
     */
    public void setPrefDataUtilPermission(boolean isRationaleShown, String permission) {

        // Stores the inverse of the argument under the given key. For example, false (no
        // rationale) writes true, and true writes false.
        if (isRationaleShown) {

            AppPreferences.setRequiredPermission(this, permission, false);
        } else {

            AppPreferences.setRequiredPermission(this, permission, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Required Permission will be check at here
            case 101:

                // An empty grantResults array leaves the preferences and the screen untouched.
                // Android delivers one when the request is interrupted.
                if (grantResults.length > 0) {

                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {

                        AppPreferences.setRequiredPermission(this, "isRequiredPermissionNeverAskAgain", false);
                        // On full grant, the flag is cleared, an empty layout is shown, and the
                        // screen relaunches with the same intent so onCreate runs again.
                        setContentView(R.layout.layout_empty_activity);
                        finish();
                        startActivity(getIntent());
                    }
                    else {

                        // On denial, this records never-ask-again from isRequiredRationaleShown
                        // and shows the snack bar. The next onResume reads that flag.
                        setPrefDataUtilPermission(isRequiredRationaleShown(), "isRequiredPermissionNeverAskAgain");
                        permissionManager.showPermissionSnackBar(this);
                    }
                }

                break;

            // Camera permission will be check at here
            case 102:

                if (grantResults.length > 0) {

                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {

                        // On grant, the camera screen opens at once. The flag cleared here is the
                        // required-permission one, not isCameraNeverAskAgain.
                        PermissionManager.openCameraScreen(this, true);
                        AppPreferences.setRequiredPermission(this, "isRequiredPermissionNeverAskAgain", false);
                    } else {

                        // Only permissions[0] decides the flag, so other denied permissions in the
                        // same request do not affect it.
                        setPrefDataUtilPermission(isOptionalPermissionRationaleShown(permissions[0]), "isCameraNeverAskAgain");
                        permissionManager.showSettingsSnackBar(this, getString(R.string.PERMISSION_DIALOG_TITLE));
                    }
                }

                break;

            // Location permission will be check at here
            case 103:

                if (grantResults.length > 0) {
                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {

                        // On grant, the required-permission flag is cleared and this screen
                        // relaunches with the same intent.
                        AppPreferences.setRequiredPermission(this, "isRequiredPermissionNeverAskAgain", false);
                        finish();
                        startActivity(getIntent());
                    } else {

                        // As with the camera, only the first permission sets
                        // isLocationNeverAskAgain. The snack bar then points to settings.
                        setPrefDataUtilPermission(isOptionalPermissionRationaleShown(permissions[0]), "isLocationNeverAskAgain");
                        permissionManager.showSettingsSnackBar(this, getString(R.string.PERMISSION_DETAILS_LOCATION));
                    }
                }

                break;
        }
    }
}
