package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Notification item object, used to map to raw JSON string
 *
 */
public class NotificationItem {
    @c_2(a = "notificationId")
    private String notificationId;
    @c_2(a = "notificationSubject")
    private String notificationSubject;
    /**
     * Zero when the key is missing from the JSON.
     */
    @c_2(a = "priorityFlag")
    private int priorityFlag;
    @c_2(a = "type")
    private NotificationTypeInfo type;
    @c_2(a = "serialNumber")
    private String serialNumber;
    /**
     * Zero when the JSON has no receivedTime key.
     */
    @c_2(a = "receivedTime")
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

    /**
     * Inner, non-static class; only the subtype field matching the notification type is expected
     * to carry a value.
     */
    public class NotificationTypeInfo {
        @c_2(a = "notificationType")
        private int notificationType;
        @c_2(a = "errorSubType")
        private int errorSubType;
        @c_2(a = "tonerSubType")
        private int tonerSubType;
        /**
         * Held as text, unlike the integer error and toner subtypes.
         */
        @c_2(a = "countSubType")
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
