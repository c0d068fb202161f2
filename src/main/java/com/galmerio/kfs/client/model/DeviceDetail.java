/*
 * Read-only model of one device's detail record as parsed by Gson. The top-level class holds
 * timestamps, an image string, an asset number, and lists of options, toners and status entries.
 * It nests small holder classes for model, firmware, toner, status, network and option data. Every
 * field binds to its JSON key through @SerializedName, so Java field names can change freely but
 * the annotation strings must match the payload. Only getters are exposed. A key absent from the
 * JSON leaves its field at the Java default, so object and list getters may return null and
 * numeric ones 0.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceDetail {

    /**
     * lastReconnectionTime and lastConnectionTime are primitive longs, so a missing key reads as 0
     * rather than null.
     */
    @SerializedName("lastReconnectionTime")
    private long lastReconnectionTime;
    @SerializedName("lastConnectionTime")
    private long lastConnectionTime;
    /**
     * The key manufacturerModelName holds a nested object, not a plain string; its modelName and
     * manufacturer parts are read through ModelInfo.
     */
    @SerializedName("manufacturerModelName")
    private ModelInfo manufacturerModelName;
    @SerializedName("deviceImage")
    private String deviceImage;
    @SerializedName("assetNumber")
    private String assetNumber;
    @SerializedName("options")
    private List<DeviceOption> options;
    /**
     * The plural key firmwares maps to a single FirmwareInfo object, not a list, so a JSON array
     * under this key makes Gson fail to parse.
     */
    @SerializedName("firmwares")
    private FirmwareInfo firmwares;
    @SerializedName("toners")
    private List<TonerInfo> toners;
    /**
     * Each StatusItem pairs a numeric statusType with a free-text statusDetail; the list keeps the
     * order it had in the JSON.
     */
    @SerializedName("status")
    private List<StatusItem> status;
    @SerializedName("network")
    private NetworkInfo2 network;

    public long getLastReconnectionTime() {
        return lastReconnectionTime;
    }

    public long getLastConnectionTime() {
        return lastConnectionTime;
    }

    public ModelInfo getManufacturerModelName() {
        return manufacturerModelName;
    }

    public String getDeviceImage() {
        return deviceImage;
    }

    public String getAssetNumber() {
        return assetNumber;
    }

    public List<DeviceOption> getOptions() {
        return options;
    }

    public FirmwareInfo getFirmwares() {
        return firmwares;
    }

    public List<TonerInfo> getToners() {
        return toners;
    }

    public List<StatusItem> getStatus() {
        return status;
    }

    public NetworkInfo2 getNetwork() {
        return network;
    }

    /**
     * This is a non-static inner class, so each instance belongs to an enclosing DeviceDetail; the
     * same holds for every nested class in this file.
     */
    public class ModelInfo {
        @SerializedName("modelName")
        private String modelName;
        @SerializedName("manufacturer")
        private String manufacturer;

        public String getModelName() {
            return modelName;
        }

        public String getManufacturer() {
            return manufacturer;
        }
    }

    public class FirmwareInfo {
        @SerializedName("mainFirmwareVersion")
        private String mainFirmwareVersion;
        @SerializedName("engineFirmwareVersion")
        private String engineFirmwareVersion;
        @SerializedName("scannerFirmwareVersion")
        private String scannerFirmwareVersion;
        @SerializedName("panelFirmwareVersion")
        private String panelFirmwareVersion;
        @SerializedName("faxFirmwarePort1Version")
        private String faxFirmwarePort1Version;
        @SerializedName("firmwarePackageVersion")
        private String firmwarePackageVersion;

        public String getMainFirmwareVersion() {
            return mainFirmwareVersion;
        }

        public String getEngineFirmwareVersion() {
            return engineFirmwareVersion;
        }

        public String getScannerFirmwareVersion() {
            return scannerFirmwareVersion;
        }

        public String getPanelFirmwareVersion() {
            return panelFirmwareVersion;
        }

        public String getFaxFirmwarePort1Version() {
            return faxFirmwarePort1Version;
        }

        public String getFirmwarePackageVersion() {
            return firmwarePackageVersion;
        }
    }

    public class TonerInfo {
        /**
         * color and level are kept as the raw integers from the JSON; nothing here maps them to
         * names or checks their range.
         */
        @SerializedName("color")
        private int color;
        @SerializedName("level")
        private int level;
        @SerializedName("modelName")
        private String modelName;
        @SerializedName("serialNumber")
        private String serialNumber;

        public int getColor() {
            return color;
        }

        public int getLevel() {
            return level;
        }

        public String getModelName() {
            return modelName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }

    public class StatusItem {

        @SerializedName("statusType")
        private int statusType;
        @SerializedName("statusDetail")
        private String statusDetail;

        public int getStatusType() {
            return statusType;
        }

        public String getStatusDetail() {
            return statusDetail;
        }
    }

    public class NetworkInfo2 {
        @SerializedName("ipAddress")
        private String ipAddress;
        @SerializedName("macAddress")
        private String macAddress;

        public String getIpAddress() {
            return ipAddress;
        }

        public String getMacAddress() {
            return macAddress;
        }
    }

    public class DeviceOption {

        @SerializedName("optionName")
        private String optionName;
        @SerializedName("absoluteName")
        private String absoluteName;

        public String getOptionName() {
            return optionName;
        }

        public String getAbsoluteName() {
            return absoluteName;
        }
    }

}
