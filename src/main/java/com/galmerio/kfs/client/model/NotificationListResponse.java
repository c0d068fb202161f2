package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

import java.util.List;

/**
 * POJO of a Notification List Response, used to map to raw JSON string
 *
 */
public class NotificationListResponse {
    /**
     * The list stays null, not empty, when the JSON has no notifications key.
     */
    @c_2(a = "notifications")
    private List<NotificationItem> notifications;
    @c_2(a = "status")
    private ResponseStatus status;

    public List<NotificationItem> getNotifications() {
        return notifications;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
