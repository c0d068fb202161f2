package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Toner level event object, used to map to raw JSON string
 *
 */
public class TonerLevelEvent {
    /**
     * Zero when the JSON has no tonerColor key.
     */
    @c_2(a = "tonerColor")
    private int tonerColor;

    public int getTonerColor() {
        return tonerColor;
    }
}
