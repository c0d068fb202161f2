/*
 * Gson-mapped response wrapping one UserInfo under user and the shared status; setUser lets a
 * caller replace the user object.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class UserResponse {

    @SerializedName("user")
    private UserInfo user;

    @SerializedName("status")
    private ResponseStatus status;

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
