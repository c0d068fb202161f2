package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Error event object, used to map to raw JSON string
 *
 */
public class ErrorEvent {
    /**
     * Zero when the JSON has no event key.
     */
    @SerializedName("event")
    private int event;

    public int getEvent() {
        return event;
    }
}
