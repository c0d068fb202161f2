/*
 * Read-only Gson model of a device's properties. It holds identity and network settings as
 * strings, registration and management codes as ints, two long timestamps, three custom name and
 * value field pairs, and a nested print-speed object. Fields bind to JSON keys only through
 * @SerializedName, and any key missing from the payload leaves its field at null, 0 or 0L.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Device Properties object, used to map to raw JSON string
 *
 */
public class DeviceProperties {

    @SerializedName("deviceName")
    private String deviceName;
    /**
     * The printSpeed key carries an object with black and color entries, which is read through the
     * PrintSpeed inner class.
     */
    @SerializedName("printSpeed")
    private PrintSpeed printSpeed;
    @SerializedName("equipmentId")
    private String equipmentId;
    @SerializedName("macAddress")
    private String macAddress;
    @SerializedName("ipAddress")
    private String ipAddress;
    @SerializedName("hostname")
    private String hostname;
    @SerializedName("subnetMask")
    private String subnetMask;
    @SerializedName("defaultGateway")
    private String defaultGateway;
    /**
     * registrationType and managementStatus stay as the raw integer codes from the server; no
     * validation or mapping is done here.
     */
    @SerializedName("registrationType")
    private int registrationType;
    @SerializedName("remoteComponentId")
    private String remoteComponentId;
    @SerializedName("managementStatus")
    private int managementStatus;
    /**
     * registrationDate and lastUpdate are kept as the raw longs from the payload; no unit or time
     * zone is applied here.
     */
    @SerializedName("registrationDate")
    private long registrationDate;
    @SerializedName("lastUpdate")
    private long lastUpdate;
    /**
     * The three Name fields and the three value fields are parsed independently, so nothing here
     * checks that a name has a matching value or the reverse.
     */
    @SerializedName("customDeviceField1Name")
    private String customDeviceField1Name;
    @SerializedName("customDeviceField2Name")
    private String customDeviceField2Name;
    @SerializedName("customDeviceField3Name")
    private String customDeviceField3Name;
    @SerializedName("customDeviceField1")
    private String customDeviceField1;
    @SerializedName("customDeviceField2")
    private String customDeviceField2;
    @SerializedName("customDeviceField3")
    private String customDeviceField3;
    @SerializedName("description")
    private String description;
    @SerializedName("location")
    private String location;

    public String getDeviceName() {
        return deviceName;
    }

    public PrintSpeed getPrintSpeed() {
        return printSpeed;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public int getRegistrationType() {
        return registrationType;
    }

    public String getRemoteComponentId() {
        return remoteComponentId;
    }

    public int getManagementStatus() {
        return managementStatus;
    }

    public long getRegistrationDate() {
        return registrationDate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getCustomDeviceField1Name() {
        return customDeviceField1Name;
    }

    public String getCustomDeviceField2Name() {
        return customDeviceField2Name;
    }

    public String getCustomDeviceField3Name() {
        return customDeviceField3Name;
    }

    public String getCustomDeviceField1() {
        return customDeviceField1;
    }

    public String getCustomDeviceField2() {
        return customDeviceField2;
    }

    public String getCustomDeviceField3() {
        return customDeviceField3;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public class PrintSpeed {
        /**
         * Java field names differ from the JSON keys here: black fills blackSpeed and color fills
         * colorSpeed. To rename a key, edit the annotation, not the field.
         */
        @SerializedName("black")
        private int blackSpeed;
        @SerializedName("color")
        private int colorSpeed;

        public int getBlackSpeed() {
            return blackSpeed;
        }

        public int getColorSpeed() {
            return colorSpeed;
        }
    }

}
