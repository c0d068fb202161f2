/*
 * One device as returned in device lists: identifiers, model name, two integer status codes, a
 * nested DeviceDetail under properties and a per-device ResponseStatus. Gson fills the annotated
 * fields, while the selected flag is state kept on the object through setSelected and isSelected.
 * Getters return the stored references directly.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * デバイス(詳細あり).
 */
public class DeviceInfo2 {

	@SerializedName("deviceId")
	private String deviceId;
	
    @SerializedName("serialNumber")
	private String serialNumber;
	
    @SerializedName("modelName")
	private String modelName;
	
    @SerializedName("statusType")
	private int statusType;
	
    @SerializedName("managementStatus")
	private int managementStatus;
    
    /**
     * Nested detail object; null when the JSON has no properties key.
     */
    @SerializedName("properties")
    private DeviceDetail properties;
    
    @SerializedName("status")
    private ResponseStatus status;

    private boolean selected;

    /**
     * デバイスIDを取得する
     *
     * @return deviceId デバイスID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * シリアル番号を取得する
     *
     * @return serialNumber シリアル番号
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * モデル名を取得する
     *
     * @return modelName モデル名
     */
    public String getModelName() {
        return modelName;
    }
    
    /**
     * ステータスを取得する
     *
     * @return statusType ステータス
     */
    public int getStatusType() {
        return statusType;
    }

    /**
     * 管理ステータスを取得する
     *
     * @return managementStatus 管理ステータス
     */
    public int getManagementStatus() {
        return managementStatus;
    }

    /**
     * デバイスのプロパティを取得する
     *
     * @return properties プロパティ
     */
    public DeviceDetail getProperties() {
        return properties;
    }

    /**
     * レスポンスステータスを取得する
     *
     * @return status レスポンスステータス
     */
    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
