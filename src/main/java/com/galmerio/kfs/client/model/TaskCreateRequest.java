/*
 * Request body for creating a task: target device IDs, name, description, a notification flag, an
 * integer schedule code with a long date, retry settings and snapshot setting codes. Every field
 * has a getter and a setter, so a caller fills it step by step before Gson serializes it.
 * Primitives left unset go out as 0 or false.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * タスク登録リクエスト.
 */
public class TaskCreateRequest {

    @SerializedName("deviceIds")
    private List<String> deviceIds;

    @SerializedName("taskName")
    private String taskName;

    @SerializedName("description")
    private String description;

    /**
     * The field keeps the is prefix, so the JSON key is isNotificationOn while the accessors are
     * isNotificationOn and setNotificationOn.
     */
    @SerializedName("isNotificationOn")
    private boolean isNotificationOn;

    @SerializedName("taskSchedule")
    private int taskSchedule;

    /**
     * Sent as the raw long given to setDate; no date conversion happens in this class.
     */
    @SerializedName("date")
    private long date;

    /**
     * Same naming as isNotificationOn: the key is isRetryOn and the setter is setRetryOn.
     */
    @SerializedName("isRetryOn")
    private boolean isRetryOn;

    /**
     * retryInterval and retryTimes are sent whether or not isRetryOn is true; this class does not
     * tie them together.
     */
    @SerializedName("retryInterval")
    private int retryInterval;

    @SerializedName("retryTimes")
    private int retryTimes;

    @SerializedName("snapshotSettings")
    private List<Integer> snapshotSettings;
    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNotificationOn() {
        return isNotificationOn;
    }

    public void setNotificationOn(boolean notificationOn) {
        isNotificationOn = notificationOn;
    }

    public int getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(int taskSchedule) {
        this.taskSchedule = taskSchedule;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRetryOn() {
        return isRetryOn;
    }

    public void setRetryOn(boolean retryOn) {
        isRetryOn = retryOn;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public List<Integer> getSnapshotSettings() {
        return snapshotSettings;
    }

    public void setSnapshotSettings(List<Integer> snapshotSettings) {
        this.snapshotSettings = snapshotSettings;
    }
}
