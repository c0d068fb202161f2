/*
 * Request body that Gson serializes as a single deviceId field; until setDeviceId is called the
 * field stays null.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * デバイスIDリクエスト.
 */
public class DeviceIdRequest2 {

    @SerializedName("deviceId")
    private String deviceId;

    /**
     * デバイスIDを設定します
     *
     * @param deviceId デバイスID
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
