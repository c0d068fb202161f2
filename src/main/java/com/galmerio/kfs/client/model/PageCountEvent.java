package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Page Count event object, used to map to raw JSON string
 *
 */
public class PageCountEvent {
    /**
     * Held as text; stays null when the key is missing.
     */
    @SerializedName("meter")
    private String meter;

    public String getMeter() {
        return meter;
    }
}
