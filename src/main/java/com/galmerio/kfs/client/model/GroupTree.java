/*
 * Gson model of a group tree: an array of top-level strings plus a TreeMap from string keys to
 * string arrays, iterated in sorted key order.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class GroupTree {

    @SerializedName("topGroups")
    private String[] topGroups;
    @SerializedName("grpTreeData")
    private TreeMap<String, String[]> grpTreeData;

    public String[] getTopGroups() {
        return topGroups;
    }

    public TreeMap<String, String[]> getGrpTreeData() {
        return grpTreeData;
    }
}
