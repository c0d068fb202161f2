/*
 * Request body carrying a list of device IDs under deviceIds; the list is stored by reference, not
 * copied.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * デバイスIDリクエスト.
 */
public class DeviceIdsRequest {

    @SerializedName("deviceIds")
    private List<String> deviceIds;

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
