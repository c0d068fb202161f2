package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Progress Response, used to map to raw JSON string
 *
 */
public class ProgressResponse {
    /**
     * Zero when the key is missing from the JSON.
     */
    @c_2(a = "progressStatus")
    private int progressStatus;
    @c_2(a = "status")
    private ResponseStatus status;

    public int getProgressStatus() {
        return progressStatus;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
