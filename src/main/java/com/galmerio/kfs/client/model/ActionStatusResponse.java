/*
 * Gson-mapped action status response that keeps only the nested ResponseStatus read from the JSON
 * key status.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * アクションステータス取得.
 */
public class ActionStatusResponse {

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
