/*
 * Stores snapshot data as JSON strings in app preferences and turns snapshot codes, labels, sizes,
 * HTTP status codes and task statuses into display strings and resources. Each save method has a
 * load method that reads back the same preference: saveSnapshot with loadSnapshot,
 * saveSnapshotList with loadSnapshotList, and saveSnapshotSettings with loadSnapshotSettings. The
 * instance methods serialize through one static Gson, while the static mapping methods need no
 * instance. Label lookups compare against localized strings, so their results depend on the device
 * locale.
 */
package com.galmerio.kfs.client.display;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.SnapshotMethod;
import com.galmerio.kfs.client.model2.SnapshotSetting;
import com.galmerio.kfs.client.model2.TaskStatus2;
import com.galmerio.kfs.client.model.DevicesSnapshotResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.util.AppPreferences;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Class that handles the Snapshot models
 */
public class SnapshotHelper {

    /**
     * Created on the first getInstance call and reused by later calls.
     */
    private static SnapshotHelper instance;

    public static SnapshotHelper getInstance() {
        if (instance == null) {
            instance = new SnapshotHelper();
        }
        return instance;
    }

    /**
     * Shared by all instances; every constructor call replaces it with a new Gson, so it is set
     * once any instance exists.
     */
    private static Gson gson;

    public SnapshotHelper() {
        gson = new Gson();
    }

    /**
     * Persists a list of {@link SnapshotInfo}
     * @param context
     * @param snapshotList
     */
    public void saveSnapshotList(Context context, List<SnapshotInfo> snapshotList) {
        // The whole list becomes one JSON array string; loadSnapshotList reads it back.
        String snapshots = gson.toJson(snapshotList);
        AppPreferences.setKfsCurrentSnapshotList(context, snapshots);
    }

    /**
     * Converts a string into a {@link SnapshotInfo} object
     * @param context
     * @param snapshot
     * @return
     */
    public SnapshotInfo parseSnapshot(Context context, String snapshot) {
        // Parses only the given string; nothing is read from preferences here.
        return gson.fromJson(snapshot, SnapshotInfo.class);
    }

    /**
     * Retrieves the persisted {@link SnapshotInfo}
     * @param context
     * @return
     */
    public SnapshotInfo loadSnapshot(Context context) {
        String snapshot = AppPreferences.getKfsCurrentSnapshot(context);
        // Returns whatever saveSnapshot last stored; if the stored string is null, Gson returns
        // null, so callers must handle a null result.
        return gson.fromJson(snapshot, SnapshotInfo.class);
    }

    /**
     * Persists the {@link SnapshotInfo}
     * @param context
     * @param snapshotInfo
     */
    public void saveSnapshot(Context context, SnapshotInfo snapshotInfo) {
        String snapshot = gson.toJson(snapshotInfo);
        AppPreferences.setKfsCurrentSnapshot(context, snapshot);
    }

    /**
     * Retrieves the list of {@link SnapshotInfo}
     * @param context
     * @return
     */
    public List<SnapshotInfo> loadSnapshotList(Context context) {
        String snapshotList = AppPreferences.getKfsCurrentSnapshotList(context);
        // The TypeToken keeps the generic element type, so Gson builds SnapshotInfo objects
        // instead of generic maps.
        Type listType = new TypeToken<List<SnapshotInfo>>() {}.getType();
        return gson.fromJson(snapshotList, listType);
    }

    /**
     * Persists the {@link DevicesSnapshotResponse} info
     * @param context
     * @param settingResponse
     */
    public void saveSnapshotSettings(Context context, DevicesSnapshotResponse settingResponse) {
        String snapshotSettings = gson.toJson(settingResponse);
        // Read back by loadSnapshotSettings as a DevicesSnapshotResponse.
        AppPreferences.setKfsMultipleRetrievedSnapshot(context, snapshotSettings);
    }

    /**
     * Retrieves the {@link DevicesSnapshotResponse} info
     * @param context
     * @return
     */
    public DevicesSnapshotResponse loadSnapshotSettings(Context context) {
        String snapshotSettings = AppPreferences.getKfsMultipleRetrievedSnapshot(context);
        return gson.fromJson(snapshotSettings, DevicesSnapshotResponse.class);
    }

    /**
     * Retrieves the error message based on the {@link ResponseStatus} code
     * @param context
     * @param responseStatus
     * @return
     */
    public static String getSnapshotErrorMessage(Context context, ResponseStatus responseStatus) {
        int responseCode = responseStatus.getCode();
        String errorMessage;
        // Only 400, 401, 403, 404 and 500 get specific messages; every other code, including
        // success codes, falls through to the HTTP_STATUS_CODE_701 string.
        if (responseCode == 400) {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (responseCode == 401) {
            errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (responseCode == 403) {
            errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (responseCode == 404) {
            errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        } else if (responseCode == 500) {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    /**
     * Retrieves the label based on the {@link SnapshotSetting} code
     * @param snapshotType
     * @return
     */
    public static int getSnapshotTypeTitle(int snapshotType) {
        // Returns a string resource id, not text, so callers resolve it with getString; constants
        // without a case map to the EMPTY_STRING resource.
        switch (SnapshotSetting.fromCode(snapshotType)) {
            case STATUS_PAGE:
                return R.string.SNAPSHOT_SETTINGS_STATUS_PAGE;
            case SERVICE_STATUS_PAGE:
                return R.string.SNAPSHOT_SETTINGS_SERVICE_STATUS_PAGE;
            case NETWORK_STATUS_PAGE:
                return R.string.SNAPSHOT_SETTINGS_NETWORK_STATUS_PAGE;
            case MAINTENANCE_REPORT:
                return R.string.SNAPSHOT_SETTINGS_MAINTENANCE_REPORT;
            case APPLICATION_STATUS_PAGE:
                return R.string.SNAPSHOT_SETTINGS_APPLICATION_STATUS_PAGE;
            case EVENT_LOG:
                return R.string.SNAPSHOT_SETTINGS_EVENT_LOG;
            case USB_LOG:
                return R.string.SNAPSHOT_SETTINGS_USB_LOG;
            case FAX_REPORT:
                return R.string.SNAPSHOT_SETTINGS_FAX_REPORTS;
            case ON_DEMAND_USB_LOG:
                return R.string.SNAPSHOT_SETTINGS_ON_DEMAND_USB_LOG;
            case IMAGE:
                return R.string.SNAPSHOT_SETTINGS_IMAGE;
            case SYSTEM_SETTING_LIST:
                return R.string.SNAPSHOT_SETTINGS_SYSTEM_SETTINGS_LIST;
            default:
                return R.string.EMPTY_STRING;
        }
    }

    /**
     * Retrieves the icon based on the {@link SnapshotSetting} code
     * @param snapshotType
     * @return
     */
    public static int getSnapshotTypeIcon(int snapshotType) {
        // Setting types share three icons: status pages, the maintenance report and the event log
        // use the text icon, USB and fax outputs use the file icon, and images use the image icon;
        // any other constant also gets the text icon.
        switch (SnapshotSetting.fromCode(snapshotType)) {
            case STATUS_PAGE:
            case SERVICE_STATUS_PAGE:
            case NETWORK_STATUS_PAGE:
            case APPLICATION_STATUS_PAGE:
            case MAINTENANCE_REPORT:
            case EVENT_LOG:
                return R.drawable.ic_snapshot_text_24dp;
            case USB_LOG:
            case FAX_REPORT:
            case ON_DEMAND_USB_LOG:
                return R.drawable.ic_file_24dp;
            case IMAGE:
                return R.drawable.ic_image_24dp;
            default:
                return R.drawable.ic_snapshot_text_24dp;
        }
    }

    /**
     * Retrieves the {@link SnapshotSetting} code based on its label
     * @param type
     * @return
     */
    public static int getSnapshotTypeId(String type, Context context) {
        // Each constant's localized label is compared with the given text and the first match
        // wins, so a label taken from another locale matches nothing and 0 is returned.
        for (SnapshotSetting setting : SnapshotSetting.values()) {
            if (type.equals(context.getString(setting.getStringResId()))) {
                return setting.getCode();
            }
        }
        return 0;
    }

    /**
     * Retrieves the {@link SnapshotMethod} code based on its label
     * @param type
     * @return
     */
    public static int getSnapshotSettingId(String type, Context context) {
        // Same lookup as getSnapshotTypeId, but over SnapshotMethod labels; 0 is returned when no
        // label matches.
        for (SnapshotMethod setting : SnapshotMethod.values()) {
            if (type.equals(context.getString(setting.getStringResId()))) {
                return setting.getCode();
            }
        }
        return 0;
    }

    /**
     * Retrieves the formatted file size
     * @param snapshotSize
     * @return
     */
    public static String formatFileSize(long snapshotSize) {
        // Zero and negative sizes skip the loop and return this default.
        String hrSize = "0B";

        if (snapshotSize > 0) {
            long kb = 1024;
            long mb = kb * 1024;
            long gb = mb * 1024;
            // Units are tried from largest to smallest and the first one that fits the size is
            // used; for example 1536 is below GB and MB but at least 1024, giving 1536 / 1024 =
            // 1.5 and "1.5KB", while 500 reaches the unit 1 and gives "500B".
            final long[] units = {gb, mb, kb, 1};
            String[] unitLabels = {"GB", "MB", "KB", "B"};
            int i = 0;
            for (long unit : units) {
                if (snapshotSize >= unit) {
                    float result = (float) snapshotSize / unit;
                    String sizePattern = "#.##";
                    // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so
                    // 2048 gives "2KB"; the decimal separator follows the default locale.
                    DecimalFormat decimalFormat = new DecimalFormat(sizePattern);
                    String sizeFormatted = decimalFormat.format(result);
                    hrSize = String.format("%s%s", sizeFormatted, unitLabels[i]);
                    return hrSize;
                }
                // i tracks the position in units so that unitLabels[i] names the same unit.
                i++;
            }
        }
        return hrSize;
    }

    /**
     * Retrieves the task status label based on the {@link TaskStatus2} code
     * @param context
     * @param status
     * @return
     */
    public static String getTaskStatusLabel(Context context, int status) {
        TaskStatus2 taskStatus = TaskStatus2.fromCode(status);
        // Only COMPLETED and FAILED have labels; every other status yields an empty string.
        switch (taskStatus) {
            case COMPLETED:
                return context.getString(R.string.TASK_STATUS_COMPLETED);
            case FAILED:
                return context.getString(R.string.TASK_STATUS_FAILED);
            default:
                return "";
        }
    }
}
