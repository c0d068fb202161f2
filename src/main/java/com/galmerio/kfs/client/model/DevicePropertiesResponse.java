package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Device Properties response, used to map to raw JSON string
 *
 */
public class DevicePropertiesResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("status")
    private ResponseStatus status;
    @SerializedName("properties")
    private DeviceProperties properties;

    public DeviceProperties getProperties() {
        return properties;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
