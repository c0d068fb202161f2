/*
 * Pairs immediate and scheduled timing with the codes 1 and 2, and provides a reverse lookup by
 * code.
 */
package com.galmerio.kfs.client.model2;

public enum ScheduleType {
    IMMEDIATELY(1),
    SCHEDULED(2);

    private int code;

    ScheduleType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code other than 1 or 2 returns null rather than throwing, so callers must check the
     * result.
     */
    public static ScheduleType fromCode(int code) {
        for (ScheduleType scheduleType : ScheduleType.values()) {
            if (scheduleType.getCode() == code) {
                return scheduleType;
            }
        }
        return null;
    }
}
