/*
 * Write-only profile body. Callers fill it through setters and Gson serializes the fields under
 * their annotated keys; there are no getters to read them back.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {

    /**
     * Any string field that is never set stays null.
     */
    @SerializedName("emailAddress")
    private String emailAddress;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("organizationName")
    private String organizationName;
    @SerializedName("userDescription")
    private String userDescription;
    /**
     * Unlike the string fields, this flag has no null state, so a profile that never sets it
     * carries false.
     */
    @SerializedName("emailReceptionSetting")
    private boolean emailReceptionSetting;
    /**
     * Kept as an opaque string and sent as given; nothing here checks or changes it.
     */
    @SerializedName("rowVersion")
    private String rowVersion;

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setEmailReceptionSetting(boolean emailReceptionSetting) {
        this.emailReceptionSetting = emailReceptionSetting;
    }

    public void setRowVersion(String rowVersion) {
        this.rowVersion = rowVersion;
    }
}
