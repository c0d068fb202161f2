/*
 * Gson model of one notification's detail. It holds an integer type, three event objects for
 * error, toner level and page count, and the group, device, setting, recipients, date and message.
 * Each field is filled from the JSON key named in its annotation and read only through a getter.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO of Notification info Object, used to map to raw JSON string
 *
 */
public class NotificationInfo {
    @SerializedName("notificationType")
    private int notificationType;
    /**
     * Each of the three event objects is null when its key is absent, so a caller must check for
     * null before using one.
     */
    @SerializedName("errorEvent")
    private ErrorEvent errorEvent;
    @SerializedName("tonerLevelEvent")
    private TonerLevelEvent tonerLevelEvent;
    @SerializedName("pageCountEvent")
    private PageCountEvent pageCountEvent;
    @SerializedName("groupName")
    private String groupName;
    @SerializedName("deviceName")
    private String deviceName;
    @SerializedName("recipients")
    private List<String> recipients;
    @SerializedName("settingName")
    private String settingName;
    @SerializedName("date")
    private long date;
    @SerializedName("message")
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
