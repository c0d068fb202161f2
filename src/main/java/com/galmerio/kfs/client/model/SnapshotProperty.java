/*
 * Write-only body part holding one description string, serialized under the "description" key.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class SnapshotProperty {

    @SerializedName("description")
    private String description;

    public void setDescription(String description) {
        this.description = description;
    }
}
