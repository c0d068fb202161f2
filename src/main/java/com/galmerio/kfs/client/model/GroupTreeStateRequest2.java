/*
 * Immutable one-field request body carrying only the group tree state integer, set once in the
 * constructor.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class GroupTreeStateRequest2 {

    @SerializedName("groupTreeState")
    private int groupTreeState;

    public GroupTreeStateRequest2(int groupTreeState) {
        this.groupTreeState = groupTreeState;
    }
}
