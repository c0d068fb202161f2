package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Device Properties response, used to map to raw JSON string
 *
 */
public class DevicePropertiesResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @c_2(a = "status")
    private ResponseStatus status;
    @c_2(a = "properties")
    private DeviceProperties properties;

    public DeviceProperties getProperties() {
        return properties;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
