/*
 * Task progress states with codes 1 to 4, converted back from an integer by fromCode.
 */
package com.galmerio.kfs.client.model2;

public enum TaskStatus2 {
    NOT_STARTED(1),
    IN_PROGRESS(2),
    COMPLETED(3),
    FAILED(4);

    private int code;

    private TaskStatus2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // Unknown codes fall back to FAILED.
    public static TaskStatus2 fromCode(int code) {
        for (TaskStatus2 item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        // So code 0 or 5 reports FAILED, the same as a real failure with code 4.
        return FAILED;
    }
}
