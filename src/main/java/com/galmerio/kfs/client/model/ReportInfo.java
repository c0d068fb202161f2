package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

import java.util.List;

/**
 * POJO of a Report info object, used to map to raw JSON string
 *
 */
public class ReportInfo {
    /**
     * Lists stay null when their keys are missing.
     */
    @c_2(a = "reportName")
    private String reportName;
    @c_2(a = "fileType")
    private int fileType;
    @c_2(a = "targetType")
    private int targetType;
    @c_2(a = "devices")
    private List<ReportDevice> devices;
    @c_2(a = "groups")
    private List<GroupInfo> groups;
    /**
     * Held as int; zero when the key is missing.
     */
    @c_2(a = "filesize")
    private int filesize;
    @c_2(a = "recipients")
    private List<String> recipients;
    @c_2(a = "date")
    private long date;
    @c_2(a = "creatorFirstName")
    private String creatorFirstName;
    @c_2(a = "creatorLastName")
    private String creatorLastName;

    public String getReportName() {
        return reportName;
    }

    public int getFileType() {
        return fileType;
    }

    public int getTargetType() {
        return targetType;
    }

    public List<ReportDevice> getDevices() {
        return devices;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public int getFilesize() {
        return filesize;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public long getDate() {
        return date;
    }

    public String getCreatorFirstName() {
        return creatorFirstName;
    }

    public String getCreatorLastName() {
        return creatorLastName;
    }

    /**
     * The JSON key isExists is read through the field exists and the getter isExists.
     */
    public class ReportDevice {
        @c_2(a = "groupName")
        private String groupName;
        @c_2(a = "deviceId")
        private String deviceId;
        @c_2(a = "deviceName")
        private String deviceName;
        @c_2(a = "serialNumber")
        private String serialNumber;
        @c_2(a = "isExists")
        private boolean exists;

        public String getGroupName() {
            return groupName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public boolean isExists() {
            return exists;
        }
    }

    /**
     * Carries only the group name.
     */
    public class GroupInfo {
        @c_2(a = "groupName")
        private String groupName;

        public String getGroupName() {
            return groupName;
        }
    }

}
