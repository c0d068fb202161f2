package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Login response, used to map to raw JSON string
 *
 */

public class LoginResponse {
    /**
     * Status stays null when the JSON has no status key.
     */
    @c_2(a = "status")
    private ResponseStatus status;
    @c_2(a = "userId")
    private String userId;
    /**
     * False when the key is missing from the JSON.
     */
    @c_2(a = "isTemporaryPassword")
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
