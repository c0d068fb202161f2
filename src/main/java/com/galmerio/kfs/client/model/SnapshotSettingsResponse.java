/*
 * Gson-mapped snapshot settings: type codes, the retrieveDaily flag, an integer retrievalTime, the
 * setBy string and the shared status. It carries the same two keys as SnapshotSettingsRequest plus
 * these read-only extras.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * スナップショット設定取得レスポンス.
 */
public class SnapshotSettingsResponse {

    @SerializedName("snapshotType")
    private List<Integer> snapshotType;

    @SerializedName("retrieveDaily")
    private boolean retrieveDaily;

    /**
     * Integer as parsed; no conversion to a time type happens in this class.
     */
    @SerializedName("retrievalTime")
    private int retrievalTime;

    @SerializedName("setBy")
    private String setBy;

    @SerializedName("status")
    private ResponseStatus status;

    public List<Integer> getSnapshotType() {
        return snapshotType;
    }

    public boolean isRetrieveDaily() { return retrieveDaily; }

    public int getRetrievalTime() {
        return retrievalTime;
    }

    public String getSetBy() {
        return setBy;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
