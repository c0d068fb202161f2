package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO of a Notification List Response, used to map to raw JSON string
 *
 */
public class NotificationListResponse {
    /**
     * The list stays null, not empty, when the JSON has no notifications key.
     */
    @SerializedName("notifications")
    private List<NotificationItem> notifications;
    @SerializedName("status")
    private ResponseStatus status;

    public List<NotificationItem> getNotifications() {
        return notifications;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
