package com.galmerio.kfs.client.display;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.labels.StringResourceLookup;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model2.ConnectionType;
import com.galmerio.kfs.client.model2.DeviceState;
import com.galmerio.kfs.client.model2.DeviceStatus;
import com.galmerio.kfs.util.AppPreferences;

import java.util.List;

public class DeviceStatusHelper {

    private static DeviceStatusHelper instance;
    /**
     * Shared by all instances; each constructor call replaces it.
     */
    private static com.google.gson.Gson gson;

    /**
     * Return the instance of this singleton
     */
    public static DeviceStatusHelper getInstance() {
        if (instance == null) {
            instance = new DeviceStatusHelper();
        }
        return instance;
    }

    public DeviceStatusHelper() {
        gson = new com.google.gson.Gson();
    }

    /**
     * Get the management status string based on the device status code
     *
     * @param statusCode     status code
     * @param appContext Android app context
     * @return the text of the device management status
     */
    public static String getManagementStatusText(int statusCode, Context appContext) {
        // Any state without its own case, including NOT_MIGRATED, shows the not-registered text.
        DeviceState status = DeviceState.fromCode(statusCode);
        if (status == null) {
            return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_NOT_REGISTERED);
        }
        switch (status) {
            case MANAGED:
                return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_MANAGED);
            case UNMANAGED:
                return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_UNMANAGED);
            case ARCHIVED:
                return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_ARCHIVED);
            case PENDING:
                return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_PENDING);
            default:
                break;
        }
        return appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_NOT_REGISTERED);
    }

    /**
     * Get the icon drawable representing the device status.
     *
     * @param statusCode     status code
     * @param appContext Android app context
     * @return drawable based on the given status code
     */
    public static Drawable getStatusIcon(int statusCode, Context appContext) {
        DeviceStatus status = DeviceStatus.fromCode(statusCode);
        // Only READY uses its icon as is. The other states are tinted with SRC_IN, so the
        // drawable's shape is kept and its colour becomes the given colour.
        switch (status) {
            case READY: //ready (online); check
                return ContextCompat.getDrawable(appContext, R.drawable.ic_check_circle_24dp);
            case WARNING: //warning (online); blue
                Drawable warningIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_status_warning_black_24dp);
                warningIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.blue_800), PorterDuff.Mode.SRC_IN);
                return warningIcon;
            case ERROR:   //error (online); red
                Drawable errorIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_status_error_black_24dp);
                errorIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.red_900), PorterDuff.Mode.SRC_IN);
                return errorIcon;
            case MONITORING:   //monitoring; gray
                Drawable monitorIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_status_monitoring_black_24dp);
                monitorIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.grey_600), PorterDuff.Mode.SRC_IN);
                return monitorIcon;
            // Unknown status codes get the offline icon and tint.
            case OFFLINE:
            default:
                Drawable offlineIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_status_offline_black_24dp);
                offlineIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.grey_400), PorterDuff.Mode.SRC_IN);
                return offlineIcon;
        }
    }

    /**
     * Get the status text string based on the device status code.
     *
     * @param statusCode     status
     * @param appContext Android app context
     * @return String text describing the status
     */
    public static String getStatusText(int statusCode, Context appContext) {
        DeviceStatus status = DeviceStatus.fromCode(statusCode);
        switch (status) {
            case READY:
                return appContext.getString(R.string.DEVICE_STATUS_READY);
            case WARNING:
                return appContext.getString(R.string.DEVICE_STATUS_WARNING);
            case ERROR:
                return appContext.getString(R.string.DEVICE_STATUS_ERROR);
            case MONITORING:
                return appContext.getString(R.string.DEVICE_STATUS_MONITORING);
            // Unknown codes are shown as offline, matching getStatusIcon.
            case OFFLINE:
            default:
                return appContext.getString(R.string.DEVICE_STATUS_OFFLINE);
        }
    }

    /**
     * Look up the alert message for the given key and translate it
     * into a localized String for display.
     *
     * @param key          status key
     * @param appContext Android app context
     * @return localized status string, or an empty string if not found
     */
    public static String lookupLocalized(String key, Context appContext) {
        String localized = "";
        try {
            localized = appContext.getString(StringResourceLookup.getAlertMessageId(key));
        } catch (android.content.res.Resources.NotFoundException e) {
            //Lookup not found - return empty string;
        }
        return localized;
    }

    /**
     * Save the device info list
     * @param appContext Android app context
     * @param deviceInfoList list of DeviceInfo2 items
     */
    public void saveDevices(Context appContext, List<DeviceInfo2> deviceInfoList) {
        AppPreferences.setKfsCurrentDeviceList(appContext, gson.toJson(deviceInfoList));
    }

    /**
     * Load the device info list
     * @param appContext Android app context
     * @return returns the list of devices
     */
    public List<DeviceInfo2> loadDevices(Context appContext) {
        String deviceInfoListJSON = AppPreferences.getKfsCurrentDeviceList(appContext);
        // The anonymous subclass keeps the List<DeviceInfo2> element type at runtime.
        return gson.fromJson(deviceInfoListJSON, new com.google.gson.reflect.TypeToken<List<DeviceInfo2>>(){}.getType());
    }


    /**
     * Return the density scale of the Android device.
     *
     * @param appContext Android app context
     * @return density of the display
     */
    public static int getDensityScale(Context appContext) {
        int density = appContext.getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            // In-between densities are grouped with the bucket listed next to them: TV with HIGH,
            // 280 with XHIGH, 360 to 420 with XXHIGH, and 560 with XXXHIGH.
            case DisplayMetrics.DENSITY_MEDIUM:
                return 200;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                return 300;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                return 400;
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                return 600;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return 800;
            default:
                return 100;
        }
    }

    /**
     * Display a text description of the registration type using the given status code.
     *
     * @param deviceRegistrationTypeCode  device registration type code
     * @param appContext Android app context
     * @return a String describing the registration type
     */
    public static String getRegistrationTypeText(int deviceRegistrationTypeCode, Context appContext) {
        ConnectionType deviceRegType = ConnectionType.fromCode(deviceRegistrationTypeCode);
        if (deviceRegType == null) {
            return appContext.getString(R.string.REGISTRATION_TYPE_NONE);
        }
        switch (deviceRegType) {
            case DEVICE:
                return appContext.getString(R.string.REGISTRATION_TYPE_DEVICE);
            case GATEWAY:
                return appContext.getString(R.string.REGISTRATION_TYPE_GATEWAY);
            case MOBILE:
                return appContext.getString(R.string.REGISTRATION_TYPE_MOBILE);
            // Any code outside DEVICE, GATEWAY and MOBILE is described as no registration.
            default:
                return appContext.getString(R.string.REGISTRATION_TYPE_NONE);
        }
    }

    /**
     * Check whether the given device status code is an online state.
     *
     * @param statusCode the status code of the given device
     * @return true if the status code indicates an online state, otherwise false.
     */
    public static boolean isOnlineStatus(int statusCode) {
        DeviceStatus status = DeviceStatus.fromCode(statusCode);
        // MONITORING counts as not online here, even though it has its own status text and icon.
        switch(status){
            case READY:
            case WARNING:
            case ERROR:
                return true;

            case MONITORING:
            case OFFLINE:
            default:
                return false;
        }
    }

    /**
     * Check whether the given device status code is the monitoring state.
     *
     * @param statusCode the code of the given device status
     * @return return true if the status is in the monitoring state, otherwise false.
     */
    public static boolean isMonitoringStatus(int statusCode) {
        DeviceStatus status = DeviceStatus.fromCode(statusCode);
        switch (status) {
            case MONITORING:
                return true;
            case READY:
            case WARNING:
            case ERROR:
            case OFFLINE:
            default:
                return false;
        }
    }

    /**
     * Check whether the given management status code is the managed state.
     *
     * @param statusCode the status code of the given device
     * @return true if the status code indicates an managed state, otherwise false.
     */
    public static boolean isManagedStatus(int statusCode) {
        DeviceState deviceState = DeviceState.fromCode(statusCode);
        if (deviceState == null) {
            return false;
        }
        switch(deviceState){
            case MANAGED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Translate from status text value to code.
     *
     * @param statusValueText string value
     * @param appContext      Android application context
     * @return the status as an integer corresponding to statusValueText
     */
    public static int managementStatusToValue(String statusValueText, Context appContext) {
        if (appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_MANAGED).equals(statusValueText)) {
            return DeviceState.MANAGED.getCode();
        } else if (appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_UNMANAGED).equals(statusValueText)) {
            return DeviceState.UNMANAGED.getCode();
        } else if (appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_ARCHIVED).equals(statusValueText)) {
            return DeviceState.ARCHIVED.getCode();
        } else if (appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_PENDING).equals(statusValueText)) {
            return DeviceState.PENDING.getCode();
        } else if (appContext.getString(R.string.DEVICE_MANAGEMENT_STATUS_NOT_REGISTERED).equals(statusValueText)) {
            return DeviceState.NOT_MIGRATED.getCode();
        }

        return -1;
    }

    /**
     * Translate from device status text value to code.
     *
     * @param statusValueText string value
     * @param appContext      Android application context
     * @return the status code, or -1 if the text is not known
     */
    public static int statusToValue(String statusValueText, Context appContext) {

        if (appContext.getString(R.string.DEVICE_STATUS_READY).equals(statusValueText)) {
            return DeviceStatus.READY.getCode();
        } else if (appContext.getString(R.string.DEVICE_STATUS_ERROR).equals(statusValueText)) {
            return DeviceStatus.ERROR.getCode();
        } else if (appContext.getString(R.string.DEVICE_STATUS_WARNING).equals(statusValueText)) {
            return DeviceStatus.WARNING.getCode();
        } else if (appContext.getString(R.string.DEVICE_STATUS_OFFLINE).equals(statusValueText)) {
            return DeviceStatus.OFFLINE.getCode();
        } else if (appContext.getString(R.string.DEVICE_STATUS_MONITORING).equals(statusValueText)) {
            return DeviceStatus.MONITORING.getCode();
        }
        return -1;
    }

    /**
     * Check whether the given management status code is the pending state.
     * @param statusCode The status code of the given device
     * @return true if the status code indicates a pending state, otherwise false.
     */
    public static boolean isPendingStatus(int statusCode) {
        DeviceState deviceState = DeviceState.fromCode(statusCode);
        // A code that fromCode cannot map gives false here instead of reaching the switch.
        if(deviceState!=null) {
            switch(deviceState){
                case PENDING:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

}
