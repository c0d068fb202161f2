package com.galmerio.kfs.client.display;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.labels.StringResourceLookup;
import com.galmerio.kfs.client.model.LogEntry;
import com.galmerio.kfs.client.model2.NotificationType;
import com.galmerio.kfs.util.AppPreferences;

import java.util.List;

public class EventLogStore {

    private static EventLogStore instance;
    /**
     * Static and shared by every instance. The constructor replaces it, so any new EventLogStore
     * resets the one object that all instances use.
     */
    private static com.google.gson.Gson gson;

    public static EventLogStore getInstance() {
        if (instance == null) {
            instance = new EventLogStore();
        }
        return instance;
    }

    /**
     * The constructor is public, so callers can bypass getInstance. Each construction reassigns
     * the shared static field.
     */
    public EventLogStore(){
        gson = new com.google.gson.Gson();
    }

    /**
     * Save the event list into preference storage.
     * @param appContext Android app context
     * @param eventList event list from stored into preferences
     */
    public void saveEvents(Context appContext,List<LogEntry> eventList){
        // The whole list is stored as one preference string, overwriting any previous list.
        AppPreferences.setKfsCurrentDeviceLogList(appContext, gson.toJson(eventList));
    }

    /**
     * Load the device event list from preference storage.
     * @param appContext Android app context
     * @return list of log entries
     */
    public List<LogEntry> loadEvents(Context appContext){
        String eventListJSON = AppPreferences.getKfsCurrentDeviceLogList(appContext);
        // The anonymous subclass keeps the List<LogEntry> element type at runtime, so entries come
        // back as LogEntry objects.
        return gson.fromJson(eventListJSON, new com.google.gson.reflect.TypeToken<List<LogEntry>>() {}.getType());
    }

    /**
     * Given the NotificationType, get the formatted description
     * @param notificationType notification
     * @param logDescription log description
     * @param appContext Android application context
     * @return formatted log description string
     */
    public static String formatDescription(NotificationType notificationType, String logDescription, Context appContext) {
        // A null description gives "-" before the switch is reached. A notification type outside
        // the listed cases also gives "-".
        if(logDescription!=null) {
            // A non-null description with a null notificationType throws here, because Java cannot
            // switch on null.
            switch (notificationType) {
                case SYSTEM_ERROR_ONLINE:
                case SYSTEM_ERROR_OFFLINE:
                    return translateKey(logDescription, appContext);
                case EVENT_ONLINE:
                case EVENT_OFFLINE:
                    return translateKey(logDescription, appContext);
                case NOTE:
                    return logDescription;
                default:
                    break;
            }
        }
     return "-";
   }

    /**
     * lookup the message id and be sure to catch the exception should the message not be found.
     * @param localizedKey localized key
     * @param appContext Android app context
     * @return human readable string
     */
    private static String translateKey(String localizedKey, Context appContext) {
        // An unknown key becomes "-" instead of letting Resources.NotFoundException reach the
        // caller.
        try {
            int messageId = StringResourceLookup.getErrorCodeId(localizedKey);
            return appContext.getString(messageId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return "-";
        }
    }

    /**
    * Format the Event Log entry
    *
    * @param notificationType notification type
    * @param logEntry log entry
    * @param appContext Android application context
    * @return formatted log entry string
    */
    public static String formatEntry(NotificationType notificationType, LogEntry logEntry, Context appContext) {
        // Unlike formatDescription, this reads the entry itself, and a NOTE returns the raw
        // description, which may be null.
        switch (notificationType) {
            case SYSTEM_ERROR_ONLINE:
            case SYSTEM_ERROR_OFFLINE:
                return formatSystemEntry(logEntry, appContext);
            case EVENT_ONLINE:
            case EVENT_OFFLINE:
                return formatEventEntry(logEntry, appContext);

            case NOTE:
                return logEntry.getDescription();
            default:
                return "-";
        }
    }

    /**
     * Format a System event log item as the description plus a qualifier that may be
     * something from the code, the supplimental info or an empty string.  The
     * presence of the code, supplimental info or neither determines the qualifier.
     * @param logEntry log item
     * @param appContext Android application context
     * @return formatted string
     */
    private static String formatSystemEntry(LogEntry logEntry, Context appContext) {
        String description = "";
        String supplementalInfo = "";

        // The two lookups are guarded separately, so a missing description resource does not stop
        // the supplemental text from being used.
        try {
            if (logEntry.getDescription() != null) {
                description = appContext.getString(StringResourceLookup.getAlertMessageId(logEntry.getDescription()));
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            // Use existing value
        }

        try {
            if (logEntry.getSupplementalInfo() != null) {
                supplementalInfo = appContext.getString(StringResourceLookup.getAlertDetailId(logEntry.getSupplementalInfo()));
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            // Use existing value
        }
        // If the description lookup failed but a qualifier exists, the result starts with a space,
        // for example " [E1]".
        String code = logEntry.getCode();
        if(code!=null){
            if(!code.isEmpty()){
                if (!supplementalInfo.isEmpty()) {
                    description = description + " [" + code + ": " + supplementalInfo + "]";
                } else{
                    //code but no supplementalInfo
                    description = description + " [" + code + "]";
                }
            } else{
                //code present but empty
                if(!supplementalInfo.isEmpty()) {
                    //just supplementalInfo
                    description = description + " [" + supplementalInfo + "]";
                }
            }
        } else {
            //code null or not present
            if(supplementalInfo!=null && !supplementalInfo.isEmpty()) {
                description = description + " [" + supplementalInfo + "]";
            }
        }
        // "-" appears only when neither a description nor a qualifier was produced.
        return description.isEmpty() ? "-" : description;
    }

    /**
     * Format the event entry
     * @param logEntry log entry
     * @param appContext Android app context
     * @return formatted event log entry
     */
    private static String formatEventEntry(LogEntry logEntry, Context appContext) {
        String description = "";
        try {
            // No null check here, unlike formatSystemEntry. A failed lookup leaves the description
            // empty.
            description = appContext.getString(StringResourceLookup.getAlertMessageId(logEntry.getDescription()));
        } catch (android.content.res.Resources.NotFoundException e) {
            // Use existing value
        }

        String code = logEntry.getCode();
        String deviceName = logEntry.getSupplementalInfo();
        String tonerSN = logEntry.getTonerSerialNumber();

        // A non-empty code wins, and the device name and toner serial are then ignored. Those two
        // are used only when the code is null, not when it is empty.
        if(code!=null){
            if(!code.isEmpty()) {
                //there is a code, and it is non-empty
                description = description + " " + appContext.getString(R.string.DEVICE_LOG_CODE, code);
            }
        } else {
            //there is a null code
            if(deviceName!=null && tonerSN!=null) {
                // Example: device "MFP-A" with serial "123" gives "Desc [MFP-A SN:123]". An empty
                // device name gives "Desc [SN:123]". An empty serial with an empty name adds
                // nothing.
                if (!deviceName.isEmpty()) {
                    description = description + " [" + deviceName + " SN:" + tonerSN + "]";
                } else {
                   //empty device name
                    if(!tonerSN.isEmpty()) {
                       description = description + " [SN:" + tonerSN + "]";
                    }
                }
            }
        }
        return description.isEmpty() ? "-" : description;
    }

}
