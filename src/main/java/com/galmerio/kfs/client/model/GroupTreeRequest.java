package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a request object, used to map to raw JSON string after serialization
 *
 */
public class GroupTreeRequest {
    /**
     * Serialized under the key groupTreeState when sent.
     */
    @SerializedName("groupTreeState")
    private int groupTreeState;

    public GroupTreeRequest(int groupTreeState) {
        this.groupTreeState = groupTreeState;
    }
}
