package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Page Count event object, used to map to raw JSON string
 *
 */
public class PageCountEvent {
    /**
     * Held as text; stays null when the key is missing.
     */
    @c_2(a = "meter")
    private String meter;

    public String getMeter() {
        return meter;
    }
}
