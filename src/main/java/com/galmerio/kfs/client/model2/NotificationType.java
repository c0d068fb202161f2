/*
 * Notification kinds with codes 1 to 5. Online and offline variants of system errors and events
 * have separate codes.
 */
package com.galmerio.kfs.client.model2;

public enum NotificationType {
    SYSTEM_ERROR_ONLINE(1),
    EVENT_ONLINE(2),
    NOTE(3),
    SYSTEM_ERROR_OFFLINE(4),
    EVENT_OFFLINE(5);

    public int code;

    private NotificationType(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    // Unknown codes fall back to NOTE.
    public static NotificationType fromCode(int code) {
        for (NotificationType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        // For example, fromCode(0) or fromCode(6) returns NOTE, code 3.
        return NOTE;

    }
}
