package com.galmerio.kfs.client.display;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.Priority;
import com.galmerio.kfs.client.model2.TargetType;
import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.client.model.SessionData;
import com.galmerio.kfs.util.AppPreferences;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Class that handles the Report List related models
 */
public class ReportHelper {

    /**
     * One shared instance, created lazily on the first getInstance call.
     */
    private static ReportHelper instance;

    public static ReportHelper getInstance() {
        if (instance == null) {
            instance = new ReportHelper();
        }
        return instance;
    }

    /**
     * Static, but assigned only in the constructor. Instance methods that use it need an instance
     * to have been built first.
     */
    private static Gson gson;

    public ReportHelper() {
        gson = new Gson();
    }

    /**
     * Persists the list of {@link ReportItem}
     * @param context
     * @param notificationList
     */
    public void saveNotificationList(Context context, List<ReportItem> notificationList) {
        String notifications = gson.toJson(notificationList);
        AppPreferences.setKfsCurrentReportList(context, notifications);
    }

    /**
     * Retrieves the list of {@link ReportItem}
     * @param context
     * @return
     */
    public List<ReportItem> loadNotificationList(Context context) {
        String notifications = AppPreferences.getKfsCurrentReportList(context);
        // The TypeToken keeps the element type, so Gson builds ReportItem objects rather than
        // generic maps.
        Type listType = new TypeToken<List<ReportItem>>() {}.getType();
        // Gives null when no list has been stored.
        return gson.fromJson(notifications, listType);
    }

    /**
     * Retrieves the list of {@link SessionData}
     * @param reportTarget {@link ReportItem#reportTargets} list of {@link SessionData} as a string
     * @return
     */
    public List<SessionData> parseReportTargets(String reportTarget) {
        Gson gson = new Gson();
        // Uses its own Gson, so this method does not depend on the shared field having been set.
        return gson.fromJson(reportTarget, new TypeToken<List<SessionData>>() {}.getType());
    }

    /**
     * Serializes a List of {@link SessionData} to a string
     * @param reportTargets
     * @return
     */
    public String serializeReportTargets(List<SessionData> reportTargets) {
        return gson.toJson(reportTargets);
    }

    /**
     * Retrieves the priority icon resource of {@link ReportItem#priority}
     * @param priority
     * @return
     */
    public static int getReportPriorityIcon(int priority) {
        Priority priority1 = Priority.fromCode(priority);
        // Priority.fromCode must return non-null, because switching on a null enum throws.
        switch (priority1) {
            case LOW:
                return R.drawable.ic_notif_priority_green_24dp;
            case MEDIUM:
                return R.drawable.ic_notif_priority_blue_24dp;
            case HIGH:
                return R.drawable.ic_notif_priority_red_24dp;
            default:
                return R.drawable.ic_notif_priority_24dp;
        }
    }

    /**
     * Retrieves the report title of {@link ReportItem#reportTargets}
     * @return a String value of report target
     */
    public static String getReportTargetLabel(int targetCount, int targetType, Context context) {
        TargetType targetLabel = TargetType.fromCode(targetType);
        // There is no default case. TargetType.fromCode must return non-null, and known types
        // other than GROUPS and DEVICES give "".
        switch (targetLabel) {
            case GROUPS:
                // Only counts above 1 use the plural label, so 0 and 1 both read as singular. For
                // example, 3 gives "3 " plus the groups label, and 0 gives "0 " plus the
                // single-group label.
                return targetCount > 1 ? String.valueOf(targetCount) + " " + context.getString(R
                        .string.REPORT_TARGET_TYPE_GROUPS) : String.valueOf(targetCount) + " "
                        + context.getString(R.string.REPORT_TARGET_TYPE_GROUP_SINGLE);
            case DEVICES:
                return targetCount > 1 ? String.valueOf(targetCount) + " " + context.getString(R
                        .string.REPORT_TARGET_TYPE_DEVICES) : String.valueOf(targetCount) + " "
                        + context.getString(R.string.REPORT_TARGET_TYPE_DEVICE_SINGLE);
        }
        return "";
    }
}
