package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Status response, used to map to raw JSON string
 *
 */
public class StatusResponse {
    /**
     * Status stays null when the JSON has no status key.
     */
    @SerializedName("status")
    private ResponseStatus status;

    public ResponseStatus getStatus() {
        return status;
    }
}
