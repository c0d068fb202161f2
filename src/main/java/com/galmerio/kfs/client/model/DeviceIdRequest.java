package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a device ID request, used to map to raw JSON string after serialization
 *
 */

public class DeviceIdRequest {
    /**
     * Serialized under the key deviceId when sent.
     */
    @c_2(a = "deviceId")
    private String deviceId;

    public DeviceIdRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
