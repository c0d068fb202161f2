/*
 * Gson-mapped user record: ID, email, first and last name, integer role setting, email reception
 * flag, organization, description, an integer permission array and a rowVersion string. Some
 * fields have setters and some only getters: roleSetting, organizationName, permissions and
 * rowVersion cannot be changed through this class, so an edited instance keeps whatever values
 * were parsed for them.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("userId")
    private String userId;

    @SerializedName("emailAddress")
    private String emailAddress;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    /**
     * Integer role code with no setter; this class gives the number no meaning of its own.
     */
    @SerializedName("roleSetting")
    private int roleSetting;

    @SerializedName("emailReceptionSetting")
    private boolean emailReceptionSetting;

    @SerializedName("organizationName")
    private String organizationName;

    @SerializedName("userDescription")
    private String userDescription;

    /**
     * getPermissions returns the stored array, so writes to it change this object.
     */
    @SerializedName("permissions")
    private int[] permissions;

    /**
     * String passed back exactly as parsed; the class never builds or changes it.
     */
    @SerializedName("rowVersion")
    private String rowVersion;

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getRoleSetting() {
        return roleSetting;
    }

    public boolean isEmailReceptionSetting() {
        return emailReceptionSetting;
    }

    public void setEmailReceptionSetting(boolean emailReceptionSetting) {
        this.emailReceptionSetting = emailReceptionSetting;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public int[] getPermissions() {
        return permissions;
    }

    public String getRowVersion() {
        return rowVersion;
    }
}
