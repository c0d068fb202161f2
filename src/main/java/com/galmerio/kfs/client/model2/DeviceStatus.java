/*
 * Device status values with codes 1 to 5, converted back from an integer by fromCode.
 */
package com.galmerio.kfs.client.model2;

public enum DeviceStatus {
    READY(1), WARNING(2), ERROR(3), OFFLINE(4), MONITORING(5);

    private int code;

    private DeviceStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    // Unknown codes fall back to OFFLINE.
    public static DeviceStatus fromCode(int code) {
        for (DeviceStatus item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        // Code 0 also lands here, so after conversion OFFLINE cannot be told apart from an
        // unrecognized code.
        return OFFLINE;
    }
}
