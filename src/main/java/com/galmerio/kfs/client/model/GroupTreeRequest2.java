/*
 * Immutable request body that Gson serializes with a tree-state integer and a
 * delegated-groups-only flag. Both are fixed in the constructor, and there are no getters.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class GroupTreeRequest2 {

    @SerializedName("groupTreeState")
    private int groupTreeState;
    @SerializedName("isDelegatedGroupsOnly")
    private boolean isDelegatedGroupsOnly;

    public GroupTreeRequest2(int groupTreeState, boolean isDelegatedGroupsOnly) {
        this.groupTreeState = groupTreeState;
        this.isDelegatedGroupsOnly = isDelegatedGroupsOnly;
    }
}
