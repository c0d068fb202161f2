package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a device ID request, used to map to raw JSON string after serialization
 *
 */

public class DeviceIdRequest {
    /**
     * Serialized under the key deviceId when sent.
     */
    @SerializedName("deviceId")
    private String deviceId;

    public DeviceIdRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
