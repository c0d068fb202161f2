/*
 * Request body sending only a list of snapshot type codes; the list passed in is stored by
 * reference.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * スナップショットタイプリクエスト.
 */
public class SnapshotTypeRequest {

    @SerializedName("snapshotType")
    private List<Integer> snapshotType;

    public void setSnapshotType(List<Integer> snapshotType) {
        this.snapshotType = snapshotType;
    }
}
