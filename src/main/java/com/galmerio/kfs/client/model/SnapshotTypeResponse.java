/*
 * Gson-mapped response returning snapshot type codes under snapshotType and the shared status; the
 * list is null if that key is absent.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * スナップショットタイプ取得レスポンス.
 */
public class SnapshotTypeResponse {

    @SerializedName("snapshotType")
    private List<Integer> snapshotType;

    @SerializedName("status")
    private ResponseStatus status;
    public List<Integer> getSnapshotType() {
        return snapshotType;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
