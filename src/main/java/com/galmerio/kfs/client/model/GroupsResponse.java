/*
 * Gson reply carrying the group tree, a status, and a map of GroupInfo records keyed by string and
 * kept in sorted key order. Any absent part reads as null.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class GroupsResponse {

    @SerializedName("grpTree")
    private GroupTree grpTree;
    @SerializedName("groups")
    private TreeMap<String, GroupInfo> groups;
    @SerializedName("status")
    private ResponseStatus status;

    public GroupTree getGrpTree() {
        return grpTree;
    }

    public TreeMap<String, GroupInfo> getGroups() {
        return groups;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
