/*
 * Device configuration status response for Gson, carrying nothing but the ResponseStatus object
 * from the status key.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * デバイス設定ステータス.
 */
public class ConfigStatusResponse {

    @SerializedName("status")
    private ResponseStatus status;
    
    /**
     * ステータスを取得する
     *
     * @return status ステータス
     */
    public ResponseStatus getStatus() {
        return status;
    }
}
