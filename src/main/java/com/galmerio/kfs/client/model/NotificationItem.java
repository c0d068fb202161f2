/*
 * Gson model of one entry in a notification list: id, subject, priority flag, serial number,
 * received time and a nested type descriptor. Fields are filled from the annotated JSON keys and
 * read only through getters; absent keys leave null or 0.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Notification item object, used to map to raw JSON string
 *
 */
public class NotificationItem {
    @SerializedName("notificationId")
    private String notificationId;
    @SerializedName("notificationSubject")
    private String notificationSubject;
    @SerializedName("priorityFlag")
    private int priorityFlag;
    /**
     * The JSON key type holds an object, not a plain value, and is parsed into
     * NotificationTypeInfo.
     */
    @SerializedName("type")
    private NotificationTypeInfo type;
    @SerializedName("serialNumber")
    private String serialNumber;
    @SerializedName("receivedTime")
    private long receivedTime;

    public String getNotificationId() {
        return notificationId;
    }

    public String getNotificationSubject() {
        return notificationSubject;
    }

    public int getPriorityFlag() {
        return priorityFlag;
    }

    public NotificationTypeInfo getType() {
        return type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public class NotificationTypeInfo {
        @SerializedName("notificationType")
        private int notificationType;
        @SerializedName("errorSubType")
        private int errorSubType;
        @SerializedName("tonerSubType")
        private int tonerSubType;
        /**
         * Unlike the two integer subtypes, countSubType is parsed as a String, so a numeric JSON
         * value under this key is read as its text form.
         */
        @SerializedName("countSubType")
        private String countSubType;

        public int getNotificationType() {
            return notificationType;
        }

        public int getErrorSubType() {
            return errorSubType;
        }

        public int getTonerSubType() {
            return tonerSubType;
        }

        public String getCountSubType() {
            return countSubType;
        }
    }
}
