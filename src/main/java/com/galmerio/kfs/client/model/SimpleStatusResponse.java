package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Simple Status Response, used to map to raw JSON string
 *
 */
public class SimpleStatusResponse {
    /**
     * Status stays null when the JSON has no status key.
     */
    @SerializedName("status")
    private ResponseStatus status;

    public ResponseStatus getStatus() {
        return status;
    }
}
