/*
 * Gson model of a password policy: a minimum length and four flags for required character classes.
 * Each is filled from its annotated JSON key and is read-only afterwards.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Password Policy object, used to map to raw JSON string
 *
 */
public class PasswordPolicy {
    @SerializedName("minimumLength")
    private int minimumLength;
    /**
     * The JSON keys carry an is prefix that the Java fields drop. A missing key leaves its flag
     * false and minimumLength 0.
     */
    @SerializedName("isRequiredNumbers")
    private boolean requiredNumbers;
    @SerializedName("isRequiredSpecialCharacter")
    private boolean requiredSpecialCharacter;
    @SerializedName("isRequiredUppercase")
    private boolean requiredUppercase;
    @SerializedName("isRequiredLowercase")
    private boolean requiredLowercase;

    public int getMinimumLength() {
        return minimumLength;
    }

    public boolean isRequiredNumbers() {
        return requiredNumbers;
    }

    public boolean isRequiredSpecialCharacter() {
        return requiredSpecialCharacter;
    }

    public boolean isRequiredUppercase() {
        return requiredUppercase;
    }

    public boolean isRequiredLowercase() {
        return requiredLowercase;
    }
}
