package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

import java.util.List;

/**
 * POJO of Notification info Object, used to map to raw JSON string
 *
 */
public class NotificationInfo {
    /**
     * Only the event object matching the notification type is expected to be set; the others stay
     * null when their keys are missing.
     */
    @c_2(a = "notificationType")
    private int notificationType;
    @c_2(a = "errorEvent")
    private ErrorEvent errorEvent;
    @c_2(a = "tonerLevelEvent")
    private TonerLevelEvent tonerLevelEvent;
    @c_2(a = "pageCountEvent")
    private PageCountEvent pageCountEvent;
    @c_2(a = "groupName")
    private String groupName;
    @c_2(a = "deviceName")
    private String deviceName;
    @c_2(a = "recipients")
    private List<String> recipients;
    @c_2(a = "settingName")
    private String settingName;
    /**
     * Stays zero when the JSON has no date key.
     */
    @c_2(a = "date")
    private long date;
    @c_2(a = "message")
    private String message;

    public int getNotificationType() {
        return notificationType;
    }

    public ErrorEvent getErrorEvent() {
        return errorEvent;
    }

    public TonerLevelEvent getTonerLevelEvent() {
        return tonerLevelEvent;
    }

    public PageCountEvent getPageCountEvent() {
        return pageCountEvent;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getSettingName() {
        return settingName;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
