package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Notification Response, used to map to raw JSON string
 *
 */
public class NotificationResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @c_2(a = "notification")
    private NotificationInfo notification;
    @c_2(a = "status")
    private ResponseStatus status;

    public NotificationInfo getNotification() {
        return notification;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
