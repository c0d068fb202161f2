/*
 * Read-only group record filled by Gson from JSON. Each field is bound to the key named in its
 * @SerializedName, and the getters return the parsed values unchanged. It is the single group of a
 * group response and the value type of the string-keyed group map in the groups response.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class GroupInfo {

    @SerializedName("groupId")
    private String groupId;
    @SerializedName("groupName")
    private String groupName;
    /**
     * Label and type arrive as plain integers, and keys absent from the JSON leave them at 0.
     */
    @SerializedName("groupLabel")
    private int groupLabel;
    @SerializedName("groupType")
    private int groupType;
    @SerializedName("groupDesc")
    private String groupDesc;
    @SerializedName("accessCode")
    private String accessCode;
    @SerializedName("restServer")
    private String restServer;
    @SerializedName("customerName")
    private String customerName;
    @SerializedName("emailAddress")
    private String emailAddress;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("street1")
    private String street1;
    @SerializedName("street2")
    private String street2;
    @SerializedName("city")
    private String city;
    @SerializedName("stateProvince")
    private String stateProvince;
    @SerializedName("zipCode")
    private String zipCode;
    @SerializedName("country")
    private String country;
    @SerializedName("customerId")
    private String customerId;
    /**
     * Parsed from a JSON number array. The getter hands back this same array, so a caller that
     * writes into it changes the record for every other holder.
     */
    @SerializedName("permissions")
    private int[] permissions;
    /**
     * The JSON key has an "is" prefix that the field drops, so the field can be renamed only if
     * the annotation keeps that key.
     */
    @SerializedName("isExternalAccess")
    private boolean externalAccess;
    /**
     * The three device counts are kept as sent, and nothing here enforces any relation between
     * them. Missing keys read as 0.
     */
    @SerializedName("totalDeviceCount")
    private int totalDeviceCount;
    @SerializedName("associatedDeviceCount")
    private int associatedDeviceCount;
    @SerializedName("devicesCount")
    private int devicesCount;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupLabel() {
        return groupLabel;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getRestServer() {
        return restServer;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getCustomerId() {
        return customerId;
    }

    public int[] getPermissions() {
        return permissions;
    }

    public boolean isExternalAccess() {
        return externalAccess;
    }

    public int getTotalDeviceCount() {
        return totalDeviceCount;
    }

    public int getAssociatedDeviceCount() {
        return associatedDeviceCount;
    }

    public int getDevicesCount() {
        return devicesCount;
    }
}
