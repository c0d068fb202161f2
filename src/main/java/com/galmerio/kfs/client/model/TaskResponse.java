/*
 * Gson-mapped response for one task: a TaskInfo under task plus the shared status. TaskInfo
 * carries the common task data, the target devices as DeviceSerialInfo entries, and six nested
 * detail objects under fwUpgrade, sendFile, restart, panelNote, importBackupData and
 * exportBackupData, each null when its key is missing. All nested types are non-static inner
 * classes with getters only, so they are read-only views of the parsed JSON. FwUpgradeInfo in turn
 * holds a list of FirmwareVersionChange before-and-after version pairs.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * タスクAPIレスポンス.
 */
public class TaskResponse {

    @SerializedName("task")
    private TaskInfo task;
    
    @SerializedName("status")
    private ResponseStatus status;

    public TaskInfo getTask() {
        return task;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * Backup export details: an array of integer type codes, returned as the stored array rather
     * than a copy.
     */
    public class ExportBackupInfo {

        @SerializedName("types")
        private int[] types;

        public int[] getTypes() {
            return types;
        }
    }

    /**
     * Backup import details: the data file as a string plus integer type codes; getTypes returns
     * the stored array directly.
     */
    public class ImportBackupInfo {

        @SerializedName("dataFile")
        private String dataFile;

        @SerializedName("types")
        private int[] types;

        public String getDataFile() {
            return dataFile;
        }

        public int[] getTypes() {
            return types;
        }
    }

    /**
     * Panel note details: the message text and an integer reposting interval, 0 when that key is
     * absent.
     */
    public class PanelNoteInfo {

        @SerializedName("message")
        private String message;

        @SerializedName("repostingInterval")
        private int repostingInterval;

        public String getMessage() {
            return message;
        }

        public int getRepostingInterval() {
            return repostingInterval;
        }
    }

    /**
     * Restart details holding one integer targetParamType code.
     */
    public class RestartInfo {

        @SerializedName("targetParamType")
        private int targetParamType;

        public int getTargetParamType() {
            return targetParamType;
        }
    }

    /**
     * Sent file details: name, size as an int and upload date as a raw long.
     */
    public class SendFileInfo {

        @SerializedName("fileName")
        private String fileName;

        @SerializedName("fileSize")
        private int fileSize;

        @SerializedName("uploadDate")
        private long uploadDate;

        public String getFileName() {
            return fileName;
        }

        public int getFileSize() {
            return fileSize;
        }

        public long getUploadDate() {
            return uploadDate;
        }
    }

    /**
     * One before-and-after version pair, both kept as strings, so no version comparison happens
     * here.
     */
    public class FirmwareVersionChange {

        @SerializedName("beforeVersion")
        private String beforeVersion;

        @SerializedName("afterVersion")
        private String afterVersion;

        public String getBeforeVersion() {
            return beforeVersion;
        }

        public String getAfterVersion() {
            return afterVersion;
        }
    }

    /**
     * Firmware upgrade details: package version and readme strings, integer package and release
     * type codes, and the version changes.
     */
    public class FwUpgradeInfo {

        @SerializedName("packageVersion")
        private String packageVersion;

        @SerializedName("readMe")
        private String readMe;

        @SerializedName("packageType")
        private int packageType;

        @SerializedName("releaseType")
        private int releaseType;

        /**
         * Despite the key name firmwareType, each entry is a FirmwareVersionChange pair, not a
         * type code.
         */
        @SerializedName("firmwareType")
        private List<FirmwareVersionChange> firmwareType;

        public String getPackageVersion() {
            return packageVersion;
        }

        public String getReadMe() {
            return readMe;
        }

        public int getPackageType() {
            return packageType;
        }

        public int getReleaseType() {
            return releaseType;
        }

        public List<FirmwareVersionChange> getFirmwareType() {
            return firmwareType;
        }
    }

    /**
     * Identifies one target device only by serial number, not by device ID.
     */
    public class DeviceSerialInfo {

        @SerializedName("serialNumber")
        private String serialNumber;

        public String getSerialNumber() {
            return serialNumber;
        }
    }

    /**
     * Common task data plus the six detail objects; callers reading a detail object get null for
     * any key absent from the JSON.
     */
    public class TaskInfo {

        @SerializedName("taskType")
        private int taskType;

        @SerializedName("taskName")
        private String taskName;

        @SerializedName("taskDescription")
        private String taskDescription;

        @SerializedName("devices")
        private List<DeviceSerialInfo> devices;

        @SerializedName("taskStatus")
        private int taskStatus;

        @SerializedName("taskTrigger")
        private int taskTrigger;

        /**
         * scheduledTime, startTime, endTime and createdTime are raw longs, 0 when missing; no time
         * unit is applied here.
         */
        @SerializedName("scheduledTime")
        private long scheduledTime;

        @SerializedName("startTime")
        private long startTime;

        @SerializedName("endTime")
        private long endTime;

        @SerializedName("createdTime")
        private long createdTime;

        /**
         * Creator name is kept as separate first and last parts; this class never joins them.
         */
        @SerializedName("createdByFirstName")
        private String createdByFirstName;

        @SerializedName("createdByLastName")
        private String createdByLastName;

        @SerializedName("taskSource")
        private int taskSource;

        /**
         * The field keeps the is prefix, so the getter isNotificationOn maps to the key
         * isNotificationOn.
         */
        @SerializedName("isNotificationOn")
        private boolean isNotificationOn;

        @SerializedName("isRetryOn")
        private boolean isRetryOn;

        /**
         * retryTime is a single long, while TaskCreateRequest sends retryInterval and retryTimes
         * as ints; the fields do not line up one to one.
         */
        @SerializedName("retryTime")
        private long retryTime;

        @SerializedName("fwUpgrade")
        private FwUpgradeInfo fwUpgrade;

        @SerializedName("sendFile")
        private SendFileInfo sendFile;

        @SerializedName("restart")
        private RestartInfo restart;

        @SerializedName("panelNote")
        private PanelNoteInfo panelNote;

        @SerializedName("importBackupData")
        private ImportBackupInfo importBackupData;

        @SerializedName("exportBackupData")
        private ExportBackupInfo exportBackupData;

        public int getTaskType() {
            return taskType;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getTaskDescription() {
            return taskDescription;
        }

        public List<DeviceSerialInfo> getDevices() {
            return devices;
        }

        public int getTaskStatus() {
            return taskStatus;
        }

        public int getTaskTrigger() {
            return taskTrigger;
        }

        public long getScheduledTime() {
            return scheduledTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public String getCreatedByFirstName() {
            return createdByFirstName;
        }

        public String getCreatedByLastName() {
            return createdByLastName;
        }

        public int getTaskSource() {
            return taskSource;
        }

        public boolean isNotificationOn() {
            return isNotificationOn;
        }

        public boolean isRetryOn() {
            return isRetryOn;
        }

        public long getRetryTime() {
            return retryTime;
        }

        public FwUpgradeInfo getFwUpgrade() {
            return fwUpgrade;
        }

        public SendFileInfo getSendFile() {
            return sendFile;
        }

        public RestartInfo getRestart() {
            return restart;
        }

        public PanelNoteInfo getPanelNote() {
            return panelNote;
        }

        public ImportBackupInfo getImportBackupData() {
            return importBackupData;
        }

        public ExportBackupInfo getExportBackupData() {
            return exportBackupData;
        }
    }
}
