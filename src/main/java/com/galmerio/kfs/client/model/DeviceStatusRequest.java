/*
 * Request body pairing an array of device IDs with one integer target status, so a single status
 * value is sent for the whole array.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * デバイスステータスリクエスト.
 */
public class DeviceStatusRequest {

    @SerializedName("deviceIds")
    private String[] deviceIds;

    /**
     * Primitive int, so it is serialized as 0 if setTargetStatus is never called.
     */
    @SerializedName("targetStatus")
    private int targetStatus;

    /**
     * デバイスIDを設定します
     *
     * @param deviceIds デバイスID
     */
    public void setDeviceIds(String[] deviceIds) {
        this.deviceIds = deviceIds;
    }

    /**
     * ステータスを設定します
     *
     * @param targetStatus ターゲットステータス
     */
    public void setTargetStatus(int targetStatus) {
        this.targetStatus = targetStatus;
    }
}
