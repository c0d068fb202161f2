/*
 * Gson-mapped device list: DeviceInfo2 entries under devices plus the overall ResponseStatus.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * デバイスリストレスポンス.
 */
public class DeviceListResponse {

	@SerializedName("devices")
    private List<DeviceInfo2> devices;
    
    @SerializedName("status")
    private ResponseStatus status;
    
    /**
     * @return devices デバイスリスト
     */
    public List<DeviceInfo2> getDevices() {
        // Returns the parsed list itself; it is null, not empty, when the JSON has no devices key.
        return devices;
    }

    /**
     * @return status レスポンスステータス
     */
    public ResponseStatus getStatus() {
        return status;
    }
}
