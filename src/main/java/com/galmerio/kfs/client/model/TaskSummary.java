/*
 * Gson-mapped summary of one task for lists: ID, integer type and status codes, name and the
 * target devices. Devices are TaskDeviceInfo entries that carry only a serial number, a lighter
 * form than the TaskInfo in TaskResponse.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * タスクサマリー.
 */
public class TaskSummary {

    @SerializedName("taskId")
    private String taskId;

    @SerializedName("taskType")
    private int taskType;

    @SerializedName("taskName")
    private String taskName;

    @SerializedName("taskStatus")
    private int taskStatus;

    @SerializedName("devices")
    private List<TaskDeviceInfo> devices;

    public String getTaskId() {
        return taskId;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public List<TaskDeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Non-static inner class holding just the serial number; getSerialNumber returns null if the
     * entry lacked it.
     */
    public class TaskDeviceInfo {

        @SerializedName("serialNumber")
        private String serialNumber;

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
