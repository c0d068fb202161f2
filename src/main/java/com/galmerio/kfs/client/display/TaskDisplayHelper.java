/*
 * Saves the current list of task summaries as JSON in app preferences and restores it. It also
 * maps the integer codes carried by tasks (operation type, status, schedule, client, package,
 * release, data category and note interval) to drawable ids or localized strings for display. Most
 * mappers convert the int through the matching enum's fromCode, switch on the result, and return 0
 * or an empty string when no case matches. saveTasks and loadTasks share a static Gson that the
 * constructor creates, so they need an instance from getInstance first. The static mappers need
 * only a Context for string lookup.
 */
package com.galmerio.kfs.client.display;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.TaskSummary;
import com.galmerio.kfs.client.model2.LicenseType;
import com.galmerio.kfs.client.model2.ClientType;
import com.galmerio.kfs.client.model2.TaskStatus;
import com.galmerio.kfs.client.model2.ScheduleType;
import com.galmerio.kfs.client.model2.TaskOperationType;
import com.galmerio.kfs.client.model2.ScheduleInterval;
import com.galmerio.kfs.client.model2.UpdateType;
import com.galmerio.kfs.client.model2.DataCategory;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.util.AppPreferences;

import java.lang.reflect.Type;
import java.util.List;

public class TaskDisplayHelper {

    private static TaskDisplayHelper instance;
    /**
     * Static but set in the constructor, so each construction replaces the Gson shared by all
     * instances.
     */
    private static Gson gson;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static TaskDisplayHelper getInstance() {
        if (instance == null) {
            instance = new TaskDisplayHelper();
        }
        return instance;
    }

    public TaskDisplayHelper() {
        gson = new Gson();
    }

    //Method to save Tasks summary list in JSON format
    public void saveTasks(Context context, List<TaskSummary> tasks) {
        // Serializes the whole list and replaces whatever list was stored before; an empty list is
        // stored as [].
        String jsonTaskSummary = gson.toJson(tasks);
        AppPreferences.setKfsCurrentTaskStatusList(context, jsonTaskSummary);
    }

    //Method to load Tasks summary list from preferences
    public List<TaskSummary> loadTasks(Context context) {
        String jsonTaskSummary = AppPreferences.getKfsCurrentTaskStatusList(context);
        // The anonymous TypeToken subclass keeps the generic List<TaskSummary> type, which a class
        // literal cannot express because of erasure, so Gson builds TaskSummary elements and not
        // generic maps.
        Type type = new TypeToken<List<TaskSummary>>() {}.getType();
        // Gson returns null for null input, so callers must cope with a null list when nothing was
        // saved.
        List<TaskSummary> taskSummary = gson.fromJson(jsonTaskSummary, type);
        return taskSummary;
    }

    //Method to get image resource for task type
    public static int getTaskIcon(int taskCode) {
        // An operation with no icon below returns 0, which Android treats as no resource, so
        // callers should check before setting it.
        TaskOperationType operationType = TaskOperationType.fromCode(taskCode);
        switch (operationType) {
            case FW_UPGRADE:
                return R.drawable.ic_task_firmware_upgrade_white_24dp;
            case MMODE:
                return R.drawable.ic_task_maintenance_mode_white_24dp;
            case RESTART:
                return R.drawable.ic_task_restart_white_24dp;
            case SEND_FILE:
                return R.drawable.ic_task_send_file_white_24dp;
            case DEVICE_SETTING:
                return R.drawable.ic_task_device_settings_white_24dp;
            case SNAPSHOT_RETRIEVE:
                return R.drawable.ic_task_retrieve_snapshots_white_24dp;
            case PANEL_NOTE:
                return R.drawable.ic_task_panel_note_white_24dp;
            case HYPAS_INSTALL:
                return R.drawable.ic_task_hypas_install_white_24dp;
            case HYPAS_UNINSTALL:
                return R.drawable.ic_task_hypas_uninstall_white_24dp;
            case HYPAS_ACTIVATE:
                return R.drawable.ic_task_hypas_activate_white_24dp;
            case HYPAS_DEACTIVATE:
                return R.drawable.ic_task_hypas_deactivate_white_24dp;
            case ADJUSTMENT_DEVICE_SETTINGS:
                return R.drawable.ic_task_maintenance_actions_white_24dp;
            case IMPORT_BACKUP_DATA:
                return R.drawable.ic_task_import_backup_white_24dp;
            case EXPORT_BACKUP_DATA:
                return R.drawable.ic_task_export_backup_white_24dp;
            default:
                return 0;
        }
    }

    //Method to get label for task type
    public static String getTaskTypeLabel(int taskCode, Context context) {
        // The cases match getTaskIcon one for one, so a new operation type needs a case in both,
        // or it shows icon 0 and an empty label.
        TaskOperationType operationType = TaskOperationType.fromCode(taskCode);
        switch (operationType) {
            case FW_UPGRADE:
                return context.getString(R.string.TASK_OPERATION_TYPE_FW_UPGRADE);
            case MMODE:
                return context.getString(R.string.TASK_OPERATION_TYPE_MMODE);
            case RESTART:
                return context.getString(R.string.TASK_OPERATION_TYPE_RESTART);
            case SEND_FILE:
                return context.getString(R.string.TASK_OPERATION_TYPE_SEND_FILE);
            case DEVICE_SETTING:
                return context.getString(R.string.TASK_OPERATION_TYPE_DEVICE_SETTINGS);
            case SNAPSHOT_RETRIEVE:
                return context.getString(R.string.TASK_OPERATION_TYPE_RETRIEVE_SNAPSHOTS);
            case PANEL_NOTE:
                return context.getString(R.string.TASK_OPERATION_TYPE_PANEL_NOTE);
            case HYPAS_INSTALL:
                return context.getString(R.string.TASK_OPERATION_TYPE_INSTALL_HYPAS);
            case HYPAS_UNINSTALL:
                return context.getString(R.string.TASK_OPERATION_TYPE_UNINSTALL_HYPAS);
            case HYPAS_ACTIVATE:
                return context.getString(R.string.TASK_OPERATION_TYPE_ACTIVATE_HYPAS);
            case HYPAS_DEACTIVATE:
                return context.getString(R.string.TASK_OPERATION_TYPE_DEACTIVATE_HYPAS);
            case ADJUSTMENT_DEVICE_SETTINGS:
                return context.getString(R.string.TASK_OPERATION_TYPE_ADJUST_MMODE_ACTIONS);
            case IMPORT_BACKUP_DATA:
                return context.getString(R.string.TASK_OPERATION_TYPE_IMPORT_BACKUP);
            case EXPORT_BACKUP_DATA:
                return context.getString(R.string.TASK_OPERATION_TYPE_EXPORT_BACKUP);
            default:
                return "";
        }
    }

    public static int getStatusIcon(int taskCode) {
        TaskStatus status = TaskStatus.fromCode(taskCode);
        // COMPLETED maps to the general check-circle drawable and not a task-status one; any other
        // unmatched status yields 0.
        switch (status) {
            case ON_HOLD:
                return R.drawable.ic_task_status_onhold_24dp;
            case WAITING:
                return R.drawable.ic_task_status_waiting_24dp;
            case PROCESSING:
                return R.drawable.ic_task_status_processing_24dp;
            case COMPLETED:
                return R.drawable.ic_check_circle_24dp;
            case FAILED:
                return R.drawable.ic_task_status_error_24dp;
            case CANCELED:
                return R.drawable.ic_task_status_canceled_24dp;
            default:
                return 0;
        }
    }

    public static String getStatusLabel(int status, Context context) {
        TaskStatus taskStatus = TaskStatus.fromCode(status);
        // COMPLETED and FAILED show the SUCCESSFUL and FAIL strings; statuses without a case give
        // the empty string.
        switch (taskStatus) {
            case ON_HOLD:
                return context.getString(R.string.TASK_STATUS_ON_HOLD);
            case WAITING:
                return context.getString(R.string.TASK_STATUS_WAITING);
            case PROCESSING:
                return context.getString(R.string.TASK_STATUS_PROCESSING);
            case COMPLETED:
                return context.getString(R.string.TASK_STATUS_SUCCESSFUL);
            case FAILED:
                return context.getString(R.string.TASK_STATUS_FAIL);
            case CANCELED:
                return context.getString(R.string.TASK_STATUS_CANCELED);
            default:
                return "";
        }
    }

    public static String getOnOffLabel(boolean onOff, Context context) {
        if (onOff) {
            return context.getString(R.string.STRING_ON);
        }else {
            return context.getString(R.string.STRING_OFF);
        }
    }

    public static String getTriggerLabel(int task, int triggerOption, long triggerInstant, Context context) {
        // Only seven operation types have trigger text here; the HYPAS, adjustment and backup
        // operations fall past the switch to the empty string.
        TaskOperationType taskOperationType = TaskOperationType.fromCode(task);
        ScheduleType schedule = ScheduleType.fromCode(triggerOption);
        switch(taskOperationType) {
            case FW_UPGRADE:
                // Any schedule other than IMMEDIATELY counts as scheduled. Then the formatted
                // triggerInstant follows on a second line: for FW_UPGRADE with a non-immediate
                // option, the result is the FW-scheduled string, a newline, and
                // DeviceInfo.formatMillis(triggerInstant).
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_FW_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_FW_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            case MMODE:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_APPLY_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_APPLY_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            case RESTART:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_RESTART_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_RESTART_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            case SEND_FILE:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_SEND_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_SEND_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            // DEVICE_SETTING reuses the SEND_FILE trigger strings, as PANEL_NOTE does below.
            case DEVICE_SETTING:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_SEND_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_SEND_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            case SNAPSHOT_RETRIEVE:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_RETRIEVE_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_RETRIEVE_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
            case PANEL_NOTE:
                if(schedule == ScheduleType.IMMEDIATELY) {
                    return context.getString(R.string.TASK_TRIGGER_SEND_IMMEDIATE);
                } else {
                    return context.getString(R.string.TASK_TRIGGER_SEND_SCHEDULED) + "\n" + DeviceInfo.formatMillis(triggerInstant);
                }
        }

        // Reached only by operation types with no case above, whatever the schedule;
        // triggerInstant is then ignored.
        return "";
    }

    public static String getRetryLabel(boolean retry, Context context) {
        if(retry) {
            return context.getString(R.string.TASK_RETRY_ENABLED);
        } else {
            return context.getString(R.string.TASK_RETRY_DISABLED);
        }
    }

    public static String getSourceLabel(int client, Context context) {
        ClientType clientType = ClientType.fromCode(client);
        // Only KFS_MANAGER gets the manager label; every other code, including one fromCode does
        // not recognise, is shown as mobile, because == with a null enum is simply false.
        if(clientType == ClientType.KFS_MANAGER) {
            return context.getString(R.string.TASK_SOURCE_MANAGER);
        } else {
            return context.getString(R.string.TASK_SOURCE_MOBILE);
        }
    }

    public static String getPackageTypeLabel(int packageType, Context context){
        UpdateType updateType = UpdateType.fromCode(packageType);
        // Three update types have labels; any other yields the empty string.
        switch (updateType) {
            case DEVICE_FIRMWARE:
                return context.getString(R.string.TASK_DETAILS_PACKAGE_TYPE_DEVICE_FIRMWARE);
            case DEVICE_ENHANCEMENT:
                return context.getString(R.string.TASK_DETAILS_PACKAGE_TYPE_DEVICE_ENHANCEMENT);
            case DEVICE_OPT_LANGUAGE:
                return context.getString(R.string.TASK_DETAILS_PACKAGE_TYPE_DEVICE_OPT_LANGUAGE);
            default:
                return "";
        }

    }

    public static String getReleaseTypeLabel(int releaseType, Context context) {
        LicenseType licenseType = LicenseType.fromCode(releaseType);
        // Five release types have labels; any other license type yields the empty string.
        switch (licenseType) {
            case OFFICIAL:
                return context.getString(R.string.TASK_DETAILS_RELEASE_TYPE_OFFICIAL);
            case CUSTOM:
                return context.getString(R.string.TASK_DETAILS_RELEASE_TYPE_CUSTOM);
            case LONG_TERM_TEST:
                return context.getString(R.string.TASK_DETAILS_RELEASE_TYPE_LONG_TERM_TEST);
            case SHORT_TERM_TEST:
                return context.getString(R.string.TASK_DETAILS_RELEASE_TYPE_SHORT_TERM_TEST);
            case EVALUATION:
                return context.getString(R.string.TASK_DETAILS_RELEASE_TYPE_EVALUATION);
            default:
                return "";
        }
    }

    public static String getDataTypeLabel(int data, Context context) {
        DataCategory category = DataCategory.fromCode(data);
        // This switch has no default branch: categories without a case leave it and reach the
        // empty-string return below.
        switch(category) {
            case ADDRESS_BOOK:
                return context.getString(R.string.DATA_TYPE_ADDRESS_BOOK);
            case JOB_ACCOUNT:
                return context.getString(R.string.DATA_TYPE_JOB_ACCOUNT);
            case ONE_TOUCH:
                return context.getString(R.string.DATA_TYPE_ONE_TOUCH);
            case USER:
                return context.getString(R.string.DATA_TYPE_USER);
            case IC_CARD:
                return context.getString(R.string.DATA_TYPE_IC_CARD);
            case DOCUMENT_BOX:
                return context.getString(R.string.DATA_TYPE_DOCUMENT_BOX);
            case PROGRAM:
                return context.getString(R.string.DATA_TYPE_PROGRAM);
            case SHORTCUT:
                return context.getString(R.string.DATA_TYPE_SHORTCUT);
            case FAX_FORWARD:
                return context.getString(R.string.DATA_TYPE_FAX_FORWARD);
            case SYSTEM:
                return context.getString(R.string.DATA_TYPE_SYSTEM);
            case NETWORK:
                return context.getString(R.string.DATA_TYPE_NETWORK);
            case JOB_SETTING:
                return context.getString(R.string.DATA_TYPE_JOB_SETTING);
            case FAX_SETTING:
                return context.getString(R.string.DATA_TYPE_FAX_SETTING);
            case PRINTER:
                return context.getString(R.string.DATA_TYPE_PRINTER);
            case PANEL_SETTING:
                return context.getString(R.string.DATA_TYPE_PANEL_SETTING);
        }

        return "";
    }

    public static String getPanelNoteLabel(int interval, Context context) {
        ScheduleInterval scheduleInterval = ScheduleInterval.fromCode(interval);
        // Seven intervals have labels, and the case order has no effect because each case returns
        // directly; any other interval yields the empty string.
        switch (scheduleInterval) {
            case TEN_MINUTES:
                return context.getString(R.string.PANEL_NOTE_TEN_MINUTES);
            case THIRTY_MINUTES:
                return context.getString(R.string.PANEL_NOTE_THIRTY_MINUTES);
            case ONE_HOUR:
                return context.getString(R.string.PANEL_NOTE_ONE_HOUR);
            case EIGHT_HOURS:
                return context.getString(R.string.PANEL_NOTE_EIGHT_HOURS);
            case ONE_MINUTE:
                return context.getString(R.string.PANEL_NOTE_ONE_MINUTE);
            case THREE_MINUTES:
                return context.getString(R.string.PANEL_NOTE_THREE_MINUTES);
            case FIVE_MINUTES:
                return context.getString(R.string.PANEL_NOTE_FIVE_MINUTES);
            default:
                return "";
        }
    }
}
