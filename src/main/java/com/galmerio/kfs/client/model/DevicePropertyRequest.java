/*
 * Request body that sends one string-to-string map under deviceProperty; the map handed to
 * setDeviceProperty is kept by reference.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DevicePropertyRequest {

    @SerializedName("deviceProperty")
    HashMap<String, String> deviceProperty;

    /**
     * プロパティを設定します
     *
     * @param property DeviceProperty
     */
    public void setDeviceProperty(HashMap<String, String> property) {
        this.deviceProperty = property;
    }
}
