/*
 * Gson-mapped response holding SnapshotInfo records under snapshots plus the shared status.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * スナップショットリストレスポンス.
 */
public class SnapshotListResponse {

    @SerializedName("snapshots")
    private List<SnapshotInfo> snapshots;

    @SerializedName("status")
    private ResponseStatus status;
    /**
     * Returns the parsed list itself, or null if no snapshots key was present.
     */
    public List<SnapshotInfo> getSnapshots() {
        return snapshots;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
