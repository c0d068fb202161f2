/*
 * Snapshot retrieval status response; Gson fills its only field, the ResponseStatus under status,
 * which stays null when missing.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * 新規スナップショット取得状態レスポンス.
 */
public class RetrieveStatusResponse {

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
