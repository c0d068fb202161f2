package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Password Policy Response, used to map to raw JSON string
 *
 */
public class PasswordPolicyResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @c_2(a = "passwordPolicies")
    private PasswordPolicy passwordPolicies;
    @c_2(a = "status")
    private ResponseStatus status;

    public PasswordPolicy getPasswordPolicies() {
        return passwordPolicies;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
