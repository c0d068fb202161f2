/*
 * Gson-mapped counter response: a map from counter name to integer value, a raw lastUpdate long,
 * and the shared ResponseStatus.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * カウンタレスポンス.
 */
public class CounterResponse {

    @SerializedName("counters")
    private HashMap<String, Integer> counters;

    @SerializedName("lastUpdate")
    private long lastUpdate;

    @SerializedName("status")
    private ResponseStatus status;

    /**
     * Returns the stored map itself, not a copy, so a caller's changes to it show in this
     * response.
     */
    public HashMap<String, Integer> getCounters() {
        return counters;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
