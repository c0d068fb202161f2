/*
 * Request body that wraps one SnapshotProperty under the "snapshotProperty" key, set through its
 * only setter.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class SnapshotRequest {

    @SerializedName("snapshotProperty")
    private SnapshotProperty snapshotProperty;

    public void setSnapshotProperty(SnapshotProperty data){
        this.snapshotProperty = data;
    }
}
