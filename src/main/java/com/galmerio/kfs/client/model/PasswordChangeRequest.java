/*
 * Request body whose two password fields are set only by the constructor; the class offers no
 * getters or setters.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class PasswordChangeRequest {
    @SerializedName("oldPassword")
    private String oldPassword;

    @SerializedName("newPassword")
    private String newPassword;

    public PasswordChangeRequest(String oldPassword, String newPassword){
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
