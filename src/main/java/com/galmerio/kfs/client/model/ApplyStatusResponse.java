/*
 * Apply status response mapped by Gson; its one field is the ResponseStatus under the key status,
 * null when that key is absent.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * 適用ステータス.
 */
public class ApplyStatusResponse {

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
