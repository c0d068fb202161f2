/*
 * Request body sending a list of snapshot type codes and a retrieveDaily flag; the flag is
 * primitive, so it goes out as false unless set.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * スナップショット設定リクエスト.
 */
public class SnapshotSettingsRequest {

    @SerializedName("snapshotType")
    private List<Integer> snapshotType;

    @SerializedName("retrieveDaily")
    private boolean retrieveDaily;

    public void setSnapshotType(List<Integer> snapshotType) {
        this.snapshotType = snapshotType;
    }

    public void setRetrieveDaily(boolean retrieveDaily) { this.retrieveDaily = retrieveDaily; }
}
