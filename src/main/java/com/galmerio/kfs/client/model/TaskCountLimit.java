/*
 * Carries a maximum task count and a group tree state as public fields with JSON names.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class TaskCountLimit {
    @SerializedName("maxTaskCount")
    public int maxTaskCount;

    @SerializedName("groupTreeState")
    public int groupTreeState;

    public TaskCountLimit(int groupTreeState, int maxTaskCount) {
        this.groupTreeState = groupTreeState;
        this.maxTaskCount = maxTaskCount;
    }

    /**
     * Leaves groupTreeState at 0, so serializing this instance still sends groupTreeState as 0.
     */
    public TaskCountLimit(int maxTaskCount) {
        this.maxTaskCount = maxTaskCount;
    }
}
