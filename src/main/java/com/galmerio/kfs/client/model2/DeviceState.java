/*
 * Device lifecycle states with integer codes 0 to 6.
 */
package com.galmerio.kfs.client.model2;

public enum DeviceState {
    UNKNOWN(0),
    MANAGED(1),
    UNMANAGED(2),
    ARCHIVED(3),
    PENDING(4),
    TERMINATED(5),
    NOT_MIGRATED(6);

    private int code;

    private DeviceState(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Linear scan over values(). A code outside 0 to 6, such as 7, returns null rather than
     * UNKNOWN, whose code is 0.
     */
    public static DeviceState fromCode(int code) {
        for (DeviceState item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }
}
