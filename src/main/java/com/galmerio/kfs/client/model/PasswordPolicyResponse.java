package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Password Policy Response, used to map to raw JSON string
 *
 */
public class PasswordPolicyResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("passwordPolicies")
    private PasswordPolicy passwordPolicies;
    @SerializedName("status")
    private ResponseStatus status;

    public PasswordPolicy getPasswordPolicies() {
        return passwordPolicies;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
