/*
 * Gson model of one report's detail: name, integer file and target types, the devices and groups
 * it covers, file size, recipients, date and creator names. Devices and groups arrive as lists of
 * the nested ReportDevice and GroupInfo objects. All values are filled from the annotated JSON
 * keys and read only through getters, so absent keys give null lists and zero numbers.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO of a Report info object, used to map to raw JSON string
 *
 */
public class ReportInfo {
    @SerializedName("reportName")
    private String reportName;
    @SerializedName("fileType")
    private int fileType;
    @SerializedName("targetType")
    private int targetType;
    /**
     * devices and groups are separate lists; nothing here ties their sizes to targetType or to
     * each other.
     */
    @SerializedName("devices")
    private List<ReportDevice> devices;
    @SerializedName("groups")
    private List<GroupInfo> groups;
    /**
     * filesize is an int, so a JSON number with a fraction or outside the int range makes Gson
     * fail to parse.
     */
    @SerializedName("filesize")
    private int filesize;
    @SerializedName("recipients")
    private List<String> recipients;
    @SerializedName("date")
    private long date;
    @SerializedName("creatorFirstName")
    private String creatorFirstName;
    @SerializedName("creatorLastName")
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

    public class ReportDevice {
        @SerializedName("groupName")
        private String groupName;
        @SerializedName("deviceId")
        private String deviceId;
        @SerializedName("deviceName")
        private String deviceName;
        @SerializedName("serialNumber")
        private String serialNumber;
        /**
         * The JSON key isExists fills the field exists, which is read back through isExists().
         */
        @SerializedName("isExists")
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
     * Wraps a single groupName, so the groups key must hold an array of objects rather than an
     * array of strings.
     */
    public class GroupInfo {
        @SerializedName("groupName")
        private String groupName;

        public String getGroupName() {
            return groupName;
        }
    }

}
