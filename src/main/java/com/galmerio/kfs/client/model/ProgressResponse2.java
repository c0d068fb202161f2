/*
 * Gson-mapped response with an integer progress status and the shared ResponseStatus;
 * progressStatus reads 0 if its key is missing.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * アクションステータス取得.
 */
public class ProgressResponse2 {

    @SerializedName("progressStatus")
    private int progressStatus;

    @SerializedName("status")
    private ResponseStatus status;

    public int getProgressStatus() {
        return progressStatus;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
