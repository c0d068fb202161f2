/*
 * Checks, requests and explains Android runtime permissions for one activity, and sends the user
 * to the app's system settings page when they decline. showPermissionExplanation shows a dialog
 * that is built once and reused. Proceed requests whichever of AppState.requiredPermissions are
 * still missing under code 101, and Skip shows an indefinite snackbar whose action opens settings.
 * showPermissionRationale does the same for code 103, with a location text and a long snackbar.
 * The static openCameraScreen helpers start ImageSaveScreen when the camera permission is held and
 * otherwise ask for it under code 102.
 */
package com.galmerio.kfs.app.state;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.ImageSaveScreen;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private Snackbar snackBar;
    private AppCompatActivity activity;
    public AlertDialog permissionDialog;


    public PermissionManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing below API level 23, where permissions are granted at install, or when the
     * activity or the array is null. Only the missing permissions are passed on, and
     * requestPermissions skips an empty list, so no system prompt appears when all are already
     * granted.
     */
    public void requestMissingPermissions(final int requestCode, String... permissions) {

        if (Build.VERSION.SDK_INT >= 23 && activity != null) {
            if (permissions != null) {
                List<String> permissionList = getMissingPermissions(permissions);

                requestPermissions(requestCode, permissionList.toArray(new String[permissionList.size()]));
            }
        }
    }

    /**
     * The array must not be null, because the loop would throw. An empty array gives an empty
     * list.
     */
    public List<String> getMissingPermissions(String... permissions) {
        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : permissions) {
            int permCheck = ActivityCompat.checkSelfPermission(activity, permission);

            if (permCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        return permissionsNeeded;
    }

    /**
     * Calling this with no arguments returns true.
     */
    public boolean hasAllPermissions(String... permissions) {
        return getMissingPermissions(permissions).isEmpty();
    }

    public void requestPermissions(int requestCode, String... permissions) {
        if (permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * When the camera permission is missing and callAgain is true, nothing happens. The method
     * returns true in every case.
     */
    public static boolean openCameraScreen(BaseScreen activity, boolean callAgain) {

        if (activity.areOptionalPermissionsGranted(Manifest.permission.CAMERA)) {
            activity.startActivity(new Intent(activity, ImageSaveScreen.class));
        } else {
            if (!callAgain) {
                activity.showOptionalPermission(102, Manifest.permission.CAMERA);
            }
        }
        return true;
    }

    /**
     * Same flow as the BaseScreen overload, but it goes through PermissionActivity's own check and
     * request methods.
     */
    public static boolean openCameraScreen(PermissionActivity permActivity, boolean callAgain) {

        if (permActivity.hasPermissions(new String[]{Manifest.permission.CAMERA})) {
            permActivity.startActivity(new Intent(permActivity, ImageSaveScreen.class));
        } else {
            if (!callAgain) {
                permActivity.requestPermissionsForCode(102, new String[]{Manifest.permission.CAMERA});
            }
        }
        return true;
    }

    // Method verifies permissions and their grant states
    public static boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        // Returns true only when permissions is non-empty and every grantResults entry up to
        // permissions.length is granted. For example, {granted, denied} returns false at index 1,
        // {granted} returns true, and an empty array returns false. grantResults must be at least
        // as long as permissions.
        boolean allGranted = false;
        int index = 0;

        while (index < permissions.length) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                return allGranted;
            }
            allGranted = true;
            index++;
        }

        return allGranted;
    }

    public void showPermissionExplanation(final AppCompatActivity activity) {
        // The dialog is built only on the first call. Its view is inflated from the activity
        // argument, while the button labels come from the activity held by this manager.
        if (permissionDialog == null) {

            permissionDialog = Dialog.createDialogForView(activity,
                    activity.getLayoutInflater().inflate(R.layout.layout_permission_explanation, null),
                    null, this.activity.getString(R.string.STATUS_PROCEED_BUTTON),
                    this.activity.getString(R.string.STATUS_SKIP_BUTTON),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,int i) {

                            permissionDialog.dismiss();
                            // The result comes back to the activity under request code 101.
                            requestMissingPermissions(101, AppState.requiredPermissions);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            permissionDialog.dismiss();
                            showPermissionSnackBar(activity);
                        }
                    });
        }
        // Shows the dialog again only if it is not already showing.
        showExplanationDialog();
    }

    public void showPermissionRationale(final int code, final String... perms) {

        View inflatedLayout = activity.getLayoutInflater().inflate(R.layout.layout_permission_explanation,
                null);

        TextView permissionName1 = (TextView)inflatedLayout.findViewById(R.id.tvTypeOfPermission1);
        TextView permissionInfo1 = (TextView)inflatedLayout.findViewById(R.id.tvTypeOfPDescription1);
        TextView permissionName2 = (TextView)inflatedLayout.findViewById(R.id.tvTypeOfPermission2);
        TextView permissionInfo2 = (TextView)inflatedLayout.findViewById(R.id.tvTypeOfPDescription2);

        // Hides the second name and description pair so the layout describes a single permission.
        permissionName2.setVisibility(View.GONE);
        permissionInfo2.setVisibility(View.GONE);

        // Only code 103 shows a dialog. For any other code, the layout is inflated and then
        // discarded.
        if (code == 103) {
            showLocationDialog(code, inflatedLayout, permissionName1, permissionInfo1, perms);
        }
    }

    private void showLocationDialog(final int code, View view, TextView permissionName,
                                    TextView permissionInfo, final String[] perms) {

        permissionName.setText(R.string.PERMISSION_LOCATION);
        permissionInfo.setText(R.string.PERMISSION_DETAILS_BLUETOOTH);

        Dialog.createDialogForView(activity, view, null,
                activity.getString(R.string.STATUS_PROCEED_BUTTON),
                activity.getString(R.string.STATUS_SKIP_BUTTON),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reuses the caller's code, so the result is delivered under that code,
                        // 103 here.
                        requestMissingPermissions(code, perms);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showSettingsSnackBar(activity, activity.getString(R.string.PERMISSION_DETAILS_LOCATION));
                    }
                }).show();
    }

    public void showPermissionSnackBar(AppCompatActivity activity) {

            // Replaces the stored snackbar on each call, so displaySnackBar always acts on the
            // latest one.
            snackBar = SnackBar.createSnackBar(
                    activity,
                    activity.getResources().getString(R.string.PERMISSION_WARNING_REQUIRED),
                    activity.getString(R.string.PERMISSION_SETTINGS),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings();
                        }
                    },
                    ContextCompat.getColor(activity, R.color.blue_600),
                    Snackbar.LENGTH_INDEFINITE
            );

            // The indefinite snackbar appears only when there is no explanation dialog or it is
            // not showing.
            displaySnackBar();
    }

    private void displaySnackBar()  {

        if (permissionDialog != null) {
            if (!permissionDialog.isShowing()) {
                SnackBar.showSnackBar(snackBar);
            }
        } else {
            SnackBar.showSnackBar(snackBar);
        }
    }

    public void showSettingsSnackBar(AppCompatActivity activity, String msg) {

        SnackBar.createSnackBar(
                activity,
                msg,
                this.activity.getString(R.string.PERMISSION_SETTINGS),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppSettings();
                    }
                },
                ContextCompat.getColor(activity, R.color.blue_600),
                Snackbar.LENGTH_LONG
        ).show();
    }

    /**
     * Called only after permissionDialog has been assigned. Returns whether the dialog is showing
     * after the call.
     */
    private boolean showExplanationDialog() {

        if (permissionDialog != null) {

            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        }
        return permissionDialog.isShowing();
    }

    // True if a rationale should be shown for either the phone state or the storage permission
    public boolean shouldShowPhoneOrStorageRationale() {

        // Names the same two permissions as AppState.requiredPermissions directly, instead of
        // reading them from the array.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // True if a rationale should be shown for the given permission
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void openAppSettings() {

        // Targets this app's details page in system settings, addressed by package name.
        Intent i = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity finishes before the settings screen opens, so it is not left in the back
        // stack behind it.
        activity.finish();
        activity.startActivity(i);
    }
}
