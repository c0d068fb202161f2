/*
 * Gson reply holding a list of LogEntry records and a status. A missing list reads as null rather
 * than as an empty list.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LogResponse {

    @SerializedName("logs")
    private List<LogEntry> logs;

    @SerializedName("status")
    private ResponseStatus status;

    public List<LogEntry> getLogs() {
        return logs;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
