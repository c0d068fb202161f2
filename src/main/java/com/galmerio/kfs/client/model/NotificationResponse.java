package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Notification Response, used to map to raw JSON string
 *
 */
public class NotificationResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("notification")
    private NotificationInfo notification;
    @SerializedName("status")
    private ResponseStatus status;

    public NotificationInfo getNotification() {
        return notification;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
