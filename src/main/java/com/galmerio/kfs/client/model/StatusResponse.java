package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Status response, used to map to raw JSON string
 *
 */
public class StatusResponse {
    /**
     * Status stays null when the JSON has no status key.
     */
    @c_2(a = "status")
    private ResponseStatus status;

    public ResponseStatus getStatus() {
        return status;
    }
}
