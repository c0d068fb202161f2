/*
 * Gson-mapped response listing devices, a list of integer snapshot setting codes, and the overall
 * status.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * デバイス別スナップショットリストレスポンス.
 */
public class DevicesSnapshotResponse {

    @SerializedName("devices")
    private List<DeviceInfo2> devices;

    /**
     * One list for the whole response, not one per device, since it sits beside the devices list
     * rather than inside DeviceInfo2.
     */
    @SerializedName("snapshotSettings")
    private List<Integer> snapshotSettings;

    @SerializedName("status")
    private ResponseStatus status;

    public List<DeviceInfo2> getDevices() {
        return devices;
    }

    public List<Integer> getSnapshotSettings() {
        return snapshotSettings;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
