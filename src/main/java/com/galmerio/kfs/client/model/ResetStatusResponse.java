/*
 * Reset status response with a single Gson-mapped ResponseStatus field read from the JSON key
 * status.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * リセットステータス.
 */
public class ResetStatusResponse {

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
