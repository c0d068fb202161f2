/*
 * Firmware update status response holding just the ResponseStatus parsed from status, or null if
 * that key is absent.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * ファームウェア更新状態レスポンス.
 */
public class FwStatusResponse {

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
