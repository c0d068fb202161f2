/*
 * Immutable login body. The user id is sent under the JSON key "id" and the password under
 * "password".
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("id")
    private String userId;

    @SerializedName("password")
    private String password;

    public LoginRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }
}
