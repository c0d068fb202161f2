package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Error event object, used to map to raw JSON string
 *
 */
public class ErrorEvent {
    /**
     * Zero when the JSON has no event key.
     */
    @c_2(a = "event")
    private int event;

    public int getEvent() {
        return event;
    }
}
