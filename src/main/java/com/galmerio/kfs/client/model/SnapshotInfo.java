/*
 * Read-only Gson-mapped record of one snapshot: its ID, integer snapshot and retrieval type codes,
 * description, a long timestamp and an int size.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * スナップショット情報.
 */
public class SnapshotInfo {

    @SerializedName("snapshotId")
    private String snapshotId;

    @SerializedName("snapshotType")
    private int snapshotType;

    @SerializedName("description")
    private String description;

    /**
     * Raw long as parsed; no unit or date conversion is applied here.
     */
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Held as int, so the parsed value must fit in 32 bits.
     */
    @SerializedName("size")
    private int size;

    @SerializedName("retrievalType")
    private int retrievalType;

    public String getSnapshotId() {
        return snapshotId;
    }

    public int getSnapshotType() {
        return snapshotType;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSize() {
        return size;
    }

    public int getRetrievalType() {
        return retrievalType;
    }
}
