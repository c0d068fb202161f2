/*
 * Lists fourteen task operations, each with a numeric code from 1 to 14 and a string-resource id
 * for its display label. fromCode maps a stored code back to its constant. fromLabel maps
 * displayed text back by resolving each label through an Android Context.
 */
package com.galmerio.kfs.client.model2;

import android.content.Context;

import com.galmerio.kfs.R;

public enum TaskOperationType {
    FW_UPGRADE(1, R.string.TASK_OPERATION_TYPE_FW_UPGRADE),
    MMODE(2, R.string.TASK_OPERATION_TYPE_MMODE),
    RESTART(3, R.string.TASK_OPERATION_TYPE_RESTART),
    SEND_FILE(4, R.string.TASK_OPERATION_TYPE_SEND_FILE),
    DEVICE_SETTING(5, R.string.TASK_OPERATION_TYPE_DEVICE_SETTINGS),
    SNAPSHOT_RETRIEVE(6, R.string.TASK_OPERATION_TYPE_RETRIEVE_SNAPSHOTS),
    PANEL_NOTE(7, R.string.TASK_OPERATION_TYPE_PANEL_NOTE),
    HYPAS_INSTALL(8, R.string.TASK_OPERATION_TYPE_INSTALL_HYPAS),
    HYPAS_UNINSTALL(9, R.string.TASK_OPERATION_TYPE_UNINSTALL_HYPAS),
    HYPAS_ACTIVATE(10, R.string.TASK_OPERATION_TYPE_ACTIVATE_HYPAS),
    HYPAS_DEACTIVATE(11, R.string.TASK_OPERATION_TYPE_DEACTIVATE_HYPAS),
    ADJUSTMENT_DEVICE_SETTINGS(12, R.string.TASK_OPERATION_TYPE_ADJUST_MMODE_ACTIONS),
    IMPORT_BACKUP_DATA(13, R.string.TASK_OPERATION_TYPE_IMPORT_BACKUP),
    EXPORT_BACKUP_DATA(14, R.string.TASK_OPERATION_TYPE_EXPORT_BACKUP);

    private int code;
    /**
     * Holds an Android string resource id, which is turned into text only when a Context resolves
     * it.
     */
    private int labelId;

    TaskOperationType(int code, int labelId) {
        this.code = code;
        this.labelId = labelId;
    }

    public int getCode() {
        return code;
    }

    public int getLabelId() {
        return labelId;
    }

    /**
     * Returns null for codes outside 1 to 14, such as 0 or 15.
     */
    public static TaskOperationType fromCode(int code) {
        for (TaskOperationType taskOperationType : TaskOperationType.values()) {
            if (taskOperationType.getCode() == code) {
                return taskOperationType;
            }
        }
        return null;
    }

    /**
     * Resolves each label in declaration order and compares it to the given text, ignoring case.
     * The first match wins, and a null or unmatched label gives null. Because getString is called
     * on context, context must be non-null.
     */
    public static TaskOperationType fromLabel(String label, Context context) {
        for (TaskOperationType taskOperationType : TaskOperationType.values()) {
            if (context.getString(taskOperationType.getLabelId()).equalsIgnoreCase(label)) {
                return taskOperationType;
            }
        }
        return null;
    }
}
