package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Toner level event object, used to map to raw JSON string
 *
 */
public class TonerLevelEvent {
    /**
     * Zero when the JSON has no tonerColor key.
     */
    @SerializedName("tonerColor")
    private int tonerColor;

    public int getTonerColor() {
        return tonerColor;
    }
}
