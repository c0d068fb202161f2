package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Login response, used to map to raw JSON string
 *
 */

public class LoginResponse {
    /**
     * Status stays null when the JSON has no status key.
     */
    @SerializedName("status")
    private ResponseStatus status;
    @SerializedName("userId")
    private String userId;
    /**
     * False when the key is missing from the JSON.
     */
    @SerializedName("isTemporaryPassword")
    private boolean isTemporaryPassword;

    public String getUserId() {
        return userId;
    }

    public boolean isTemporaryPassword() {
        return isTemporaryPassword;
    }

    public ResponseStatus getStatus() {
        return status;
    }


}
