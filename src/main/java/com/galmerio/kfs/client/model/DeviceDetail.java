package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

import java.util.List;

/**
 * Strings, lists and nested objects stay null, and numbers zero, when their JSON keys are missing.
 */
public class DeviceDetail {

    @c_2(a = "lastReconnectionTime")
    private long lastReconnectionTime;
    @c_2(a = "lastConnectionTime")
    private long lastConnectionTime;
    /**
     * The key manufacturerModelName holds a nested object with both the model name and the
     * manufacturer, not a single string.
     */
    @c_2(a = "manufacturerModelName")
    private ModelInfo manufacturerModelName;
    @c_2(a = "deviceImage")
    private String deviceImage;
    @c_2(a = "assetNumber")
    private String assetNumber;
    /**
     * Lists stay null, not empty, when their keys are missing, so callers must check before
     * iterating.
     */
    @c_2(a = "options")
    private List<DeviceOption> options;
    @c_2(a = "firmwares")
    private FirmwareInfo firmwares;
    @c_2(a = "toners")
    private List<TonerInfo> toners;
    /**
     * The key status here is a list of status items, not the ResponseStatus used by the response
     * classes.
     */
    @c_2(a = "status")
    private List<StatusItem> status;
    /**
     * Inner classes are non-static, so each instance belongs to an enclosing DeviceDetail.
     */
    @c_2(a = "network")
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

    public class ModelInfo {
        @c_2(a = "modelName")
        private String modelName;
        @c_2(a = "manufacturer")
        private String manufacturer;

        public String getModelName() {
            return modelName;
        }

        public String getManufacturer() {
            return manufacturer;
        }
    }

    public class FirmwareInfo {
        @c_2(a = "mainFirmwareVersion")
        private String mainFirmwareVersion;
        @c_2(a = "engineFirmwareVersion")
        private String engineFirmwareVersion;
        @c_2(a = "scannerFirmwareVersion")
        private String scannerFirmwareVersion;
        @c_2(a = "panelFirmwareVersion")
        private String panelFirmwareVersion;
        @c_2(a = "faxFirmwarePort1Version")
        private String faxFirmwarePort1Version;
        @c_2(a = "firmwarePackageVersion")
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

    /**
     * Color and level are integer codes; zero also means the key was absent.
     */
    public class TonerInfo {
        @c_2(a = "color")
        private int color;
        @c_2(a = "level")
        private int level;
        @c_2(a = "modelName")
        private String modelName;
        @c_2(a = "serialNumber")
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

        @c_2(a = "statusType")
        private int statusType;
        @c_2(a = "statusDetail")
        private String statusDetail;

        public int getStatusType() {
            return statusType;
        }

        public String getStatusDetail() {
            return statusDetail;
        }
    }

    public class NetworkInfo2 {
        @c_2(a = "ipAddress")
        private String ipAddress;
        @c_2(a = "macAddress")
        private String macAddress;

        public String getIpAddress() {
            return ipAddress;
        }

        public String getMacAddress() {
            return macAddress;
        }
    }

    public class DeviceOption {

        @c_2(a = "optionName")
        private String optionName;
        /**
         * absoluteName is kept apart from the displayed optionName.
         */
        @c_2(a = "absoluteName")
        private String absoluteName;

        public String getOptionName() {
            return optionName;
        }

        public String getAbsoluteName() {
            return absoluteName;
        }
    }

}
