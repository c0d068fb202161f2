/*
 * Holds six task states with the codes 1 to 6 and label resource ids. A state can be recovered
 * from its code or from its localized label text.
 */
package com.galmerio.kfs.client.model2;

import android.content.Context;

import com.galmerio.kfs.R;

public enum TaskStatus {
    ON_HOLD(1, R.string.TASK_STATUS_ON_HOLD),
    WAITING(2, R.string.TASK_STATUS_WAITING),
    PROCESSING(3, R.string.TASK_STATUS_PROCESSING),
    COMPLETED(4, R.string.TASK_STATUS_COMPLETED),
    FAILED(5, R.string.TASK_STATUS_FAIL),
    CANCELED(6, R.string.TASK_STATUS_CANCELED);

    private int code;
    private int labelId;

    TaskStatus(int code, int labelId) {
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
     * For example fromCode(5) returns FAILED, and codes outside 1 to 6 return null.
     */
    public static TaskStatus fromCode(int code) {
        for (TaskStatus taskStatus : TaskStatus.values()) {
            if (taskStatus.getCode() == code) {
                return taskStatus;
            }
        }
        return null;
    }

    /**
     * Resolves each label with the given non-null Context and matches it ignoring case. The result
     * therefore depends on the strings of the current locale, and text that matches no label
     * returns null.
     */
    public static TaskStatus fromLabel(String label, Context context) {
        for (TaskStatus taskStatus : TaskStatus.values()) {
            if (context.getString(taskStatus.getLabelId()).equalsIgnoreCase(label)) {
                return taskStatus;
            }
        }
        return null;
    }
}
