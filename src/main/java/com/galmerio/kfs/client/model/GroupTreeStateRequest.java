/*
 * Request body with a single integer groupTreeState; an instance whose setter was never called
 * sends 0.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * グループツリー状態リクエスト.
 */
public class GroupTreeStateRequest {

    @SerializedName("groupTreeState")
    private int groupTreeState;

    /**
     * グループツリー状態を設定します
     *
     * @param groupTreeState グループツリー状態
     */
    public void setGroupTreeState(int groupTreeState) {
        this.groupTreeState = groupTreeState;
    }
}
