package com.galmerio.kfs.client.base;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.PermissionManager;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Base activity that handles the required permissions (Phone and Storage)
 *
 */

public abstract class PermissionActivity extends AppCompatActivity {

    /**
     * Created by initPermissionHelper or initPermissionHelperWithLayout; every permission check
     * and onResume dereference it, so a subclass must call one of them in onCreate.
     */
    private PermissionManager permissionChecker;
    private boolean requiredPermissionNeverAskAgain;
    /**
     * Kept per activity instance, so the first-time explanation is shown once per instance and
     * later resumes fall back to the snack bar.
     */
    private boolean permissionRequested;

    static {
        // Runs once when the class loads, before any subclass activity is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base screen is shown until a subclass picks its own layout through
        // initPermissionHelperWithLayout.
        setContentView(R.layout.layout_base_screen);
        // The device id is read from preferences only while the shared value is still empty, so an
        // id already set in AppState is kept.
        if (AppState.deviceId.isEmpty()) {
            AppState.deviceId = DeviceInfo.getDeviceId(getApplicationContext());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        requiredPermissionNeverAskAgain = AppPreferences.isRequiredPermission(this, "isRequiredPermissionNeverAskAgain");
        // Notifications are cleared only when no download is running, so progress notifications of
        // an active download stay visible.
        if (!isDownloadServiceRunning()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        //Show explanation in the first time the screens are accessed
        if (!hasRequiredPermissions() && !requiredPermissionNeverAskAgain && !permissionRequested) {
            permissionChecker.showPermissionExplanation(this);
            // The never-ask-again flag is reset to false here, so a stale true from an earlier run
            // does not suppress the explanation.
            AppPreferences.setRequiredPermission(PermissionActivity.this, "isRequiredPermissionNeverAskAgain", false);
            permissionRequested = true;
        } else if (!hasRequiredPermissions() && !requiredPermissionNeverAskAgain && permissionRequested) {
            permissionChecker.showPermissionSnackBar(this);
        } else if (!hasRequiredPermissions() && requiredPermissionNeverAskAgain) {
            permissionChecker.showPermissionSnackBar(this);
        } else if (hasRequiredPermissions() && null == AppState.appContext) {
            if (permissionChecker.permissionDialog != null && permissionChecker.permissionDialog.isShowing()) {
                permissionChecker.permissionDialog.dismiss();
                finish();
                startActivity(getIntent());
            }
        }
    }



    /**
     * Must call this at onCreate() of child activity
     *
     * @param activity activity to check permissions for
     */
    protected void initPermissionHelper(AppCompatActivity activity) {
        permissionChecker = new PermissionManager(activity);
    }

    /**
     * Chooses the layout once at creation: the given layout with permissions, the base screen
     * without them.
     */
    protected void initPermissionHelperWithLayout(AppCompatActivity activity, int layout) {
        permissionChecker = new PermissionManager(activity);
        if (hasRequiredPermissions()) {
            setContentView(layout);
            AccessLogger.getInstance().logServer("Required permissions are granted (Phone and Storage)", "INFO: ");
        } else {
            setContentView(R.layout.layout_base_screen);
        }

    }

    /**
     * Check whether the current activity has all required permissions --PHONE
     * and STORAGE
     *
     * @return whether the current activity has all required permissions
     */
    public boolean hasRequiredPermissions() {
        return permissionChecker.hasAllPermissions(AppState.requiredPermissions);
    }

    /**
     * Check whether the current activity has all permissions provided in the
     * argument
     *
     * @param permissions permissions to check
     * @return whether the current activity has all permissions provided in the
     * argument
     */
    public boolean hasPermissions(String... permissions) {
        return permissionChecker.hasAllPermissions(permissions);
    }

    /**
     * Whether a rationale should be shown for the required permissions (Phone and Storage)
     */
    public boolean shouldShowRequiredRationale() {
        return permissionChecker.shouldShowPhoneOrStorageRationale();
    }

    /**
     * Whether a rationale should be shown for the given permission
     *
     * @param permission permission to check
     */
    public boolean shouldShowRationale(String permission) {
        return permissionChecker.shouldShowRationale(permission);
    }

    /**
     * Call to handle the case requesting permissions If the request is for
     * location permission, ask for rationale to be shown If the request is for
     * CAMERA, call method directly.
     *
     * @param requestCode request code (103 location, 102 camera)
     * @param permissions permissions to request
     */
    public void requestPermissionsForCode(int requestCode, String... permissions) {
        // Request codes other than 103 and 102 are ignored without any request or message.
        if (requestCode == 103) {
            requestLocationPermission(requestCode, permissions);
        } else if (requestCode == 102) {
            requestCameraPermission(requestCode, permissions);
        }

    }

    private void requestLocationPermission(int requestCode, String[] permissions) {
        // Once the user chose never ask again, the system dialog would not appear, so the user is
        // pointed to the settings instead.
        if(!AppPreferences.isRequiredPermission(this, "isLocationNeverAskAgain")) {
            permissionChecker.showPermissionRationale(requestCode, permissions);
        } else {
            permissionChecker.showSettingsSnackBar(this,getResources().getString(R.string.PERMISSION_DETAILS_LOCATION));
        }

    }

    private void requestCameraPermission(int requestCode, String[] permissions) {
        if(!AppPreferences.isRequiredPermission(this,"isCameraNeverAskAgain")) {
            permissionChecker.requestMissingPermissions(requestCode, permissions);
        } else {
            permissionChecker.showSettingsSnackBar(this,getResources().getString(R.string.PERMISSION_DIALOG_TITLE));
        }
    }

    //check whether the download service is currently running
    public boolean isDownloadServiceRunning() {
        // Scans all running services by class name; returns false when no service matches or the
        // list is empty.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }


    /**
     * Stores true in the given preference key when the permission is still missing after the
     * request, and false when it is held.
     */
    public void setNeverAskAgain(boolean hasStoragePermission, String neverAskAgainPref) {
        if (hasStoragePermission) {
            AppPreferences.setRequiredPermission(PermissionActivity.this, neverAskAgainPref, false);
        } else {
            AppPreferences.setRequiredPermission(PermissionActivity.this, neverAskAgainPref, true);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 103: { // location
                // An empty result array means the request was interrupted, so nothing is stored or
                // shown.
                if (grantResults.length > 0) { // means there is a request

                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {
                        AppPreferences.setRequiredPermission(PermissionActivity.this, "isRequiredPermissionNeverAskAgain", false);

                        finish();
                        startActivity(getIntent()); //restart the activity
                    } else {
                        // Only the first requested permission decides the never-ask-again flag.
                        setNeverAskAgain(shouldShowRationale(permissions[0]), "isLocationNeverAskAgain");
                        permissionChecker.showSettingsSnackBar(this, getString(R.string.PERMISSION_DETAILS_LOCATION));

                    }
                }

                break;
            }

            case 102: { // camera
                if (grantResults.length > 0) { // means there is a request

                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {
                        PermissionManager.openCameraScreen(this,true);
                        AppPreferences.setRequiredPermission(PermissionActivity.this, "isRequiredPermissionNeverAskAgain", false);

                    } else {
                        setNeverAskAgain(shouldShowRationale(permissions[0]), "isCameraNeverAskAgain");
                        permissionChecker.showSettingsSnackBar(this,getString(R.string.PERMISSION_DIALOG_TITLE));
                    }
                }

                break;
            }
            // After a full grant the activity is relaunched with an empty layout first, so the
            // subclass can load its real layout in the new instance.
            case 101: { // required permissions
                if (grantResults.length > 0) { // means there is a request
                    if (PermissionManager.allPermissionsGranted(permissions, grantResults)) {
                        AppPreferences.setRequiredPermission(PermissionActivity.this, "isRequiredPermissionNeverAskAgain", false);

                        setContentView(R.layout.layout_empty_activity);
                        finish();
                        startActivity(getIntent()); //restart the activity

                    } else {
                        // The flag follows shouldShowRequiredRationale rather than the first permission
                        // alone.
                        setNeverAskAgain(shouldShowRequiredRationale(), "isRequiredPermissionNeverAskAgain");
                        permissionChecker.showPermissionSnackBar(this);
                    }
                }
                break;
            }

        }

    }
}
