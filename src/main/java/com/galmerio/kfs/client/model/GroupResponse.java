/*
 * Top-level Gson reply for one group, bundling the group record, device and group count summaries,
 * and a status object. Any part missing from the JSON reads as null through its getter.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class GroupResponse {

    @SerializedName("group")
    private GroupInfo group;
    @SerializedName("deviceCount")
    private DeviceCountSummary deviceCount;
    @SerializedName("groupCount")
    private GroupCount groupCount;
    @SerializedName("status")
    private ResponseStatus status;

    public GroupInfo getGroup() {
        return group;
    }

    public DeviceCountSummary getDeviceCount() {
        return deviceCount;
    }

    public GroupCount getGroupCount() {
        return groupCount;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
