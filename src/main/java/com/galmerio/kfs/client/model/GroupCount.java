/*
 * Holds five integer group counts read from JSON through Gson's @SerializedName keys and exposes
 * them only through getters, so the values stay exactly as parsed.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class GroupCount {

    /**
     * A key missing from the JSON leaves its field at the int default of 0, so a zero here cannot
     * be told apart from an absent value.
     */
    @SerializedName("groupDirect")
    private int groupDirect;
    @SerializedName("groupTotal")
    private int groupTotal;
    @SerializedName("groupTotalWithoutDelGroup")
    private int groupTotalWithoutDelGroup;
    @SerializedName("delGroupDirect")
    private int delGroupDirect;
    @SerializedName("delGroupTotal")
    private int delGroupTotal;

    public int getGroupDirect() {
        return groupDirect;
    }

    public int getGroupTotal() {
        return groupTotal;
    }

    public int getGroupTotalWithoutDelGroup() {
        return groupTotalWithoutDelGroup;
    }

    public int getDelGroupDirect() {
        return delGroupDirect;
    }

    public int getDelGroupTotal() {
        return delGroupTotal;
    }
}
