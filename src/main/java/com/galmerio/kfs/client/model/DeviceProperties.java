package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Device Properties object, used to map to raw JSON string
 *
 */
public class DeviceProperties {

    /**
     * Strings stay null, and numbers zero, when their JSON keys are missing.
     */
    @c_2(a = "deviceName")
    private String deviceName;
    /**
     * Nested object; null when the JSON has no printSpeed key, so callers must check it before
     * reading the speeds.
     */
    @c_2(a = "printSpeed")
    private PrintSpeed printSpeed;
    @c_2(a = "equipmentId")
    private String equipmentId;
    @c_2(a = "macAddress")
    private String macAddress;
    @c_2(a = "ipAddress")
    private String ipAddress;
    @c_2(a = "hostname")
    private String hostname;
    @c_2(a = "subnetMask")
    private String subnetMask;
    @c_2(a = "defaultGateway")
    private String defaultGateway;
    /**
     * Integer codes from the server; zero also means the key was absent.
     */
    @c_2(a = "registrationType")
    private int registrationType;
    @c_2(a = "remoteComponentId")
    private String remoteComponentId;
    @c_2(a = "managementStatus")
    private int managementStatus;
    /**
     * Both timestamps are held as long values; zero when the key is missing.
     */
    @c_2(a = "registrationDate")
    private long registrationDate;
    @c_2(a = "lastUpdate")
    private long lastUpdate;
    /**
     * Each custom field name pairs with the custom field of the same number:
     * customDeviceField1Name labels customDeviceField1.
     */
    @c_2(a = "customDeviceField1Name")
    private String customDeviceField1Name;
    @c_2(a = "customDeviceField2Name")
    private String customDeviceField2Name;
    @c_2(a = "customDeviceField3Name")
    private String customDeviceField3Name;
    @c_2(a = "customDeviceField1")
    private String customDeviceField1;
    @c_2(a = "customDeviceField2")
    private String customDeviceField2;
    @c_2(a = "customDeviceField3")
    private String customDeviceField3;
    @c_2(a = "description")
    private String description;
    @c_2(a = "location")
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

    /**
     * Inner, non-static class; the JSON keys black and color map to blackSpeed and colorSpeed.
     */
    public class PrintSpeed {
        @c_2(a = "black")
        private int blackSpeed;
        @c_2(a = "color")
        private int colorSpeed;

        public int getBlackSpeed() {
            return blackSpeed;
        }

        public int getColorSpeed() {
            return colorSpeed;
        }
    }

}
