package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Progress Response, used to map to raw JSON string
 *
 */
public class ProgressResponse {
    /**
     * Zero when the key is missing from the JSON.
     */
    @SerializedName("progressStatus")
    private int progressStatus;
    @SerializedName("status")
    private ResponseStatus status;

    public int getProgressStatus() {
        return progressStatus;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
