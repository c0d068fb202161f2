package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Password Policy object, used to map to raw JSON string
 *
 */
public class PasswordPolicy {
    /**
     * Zero when the JSON has no minimumLength key.
     */
    @c_2(a = "minimumLength")
    private int minimumLength;
    /**
     * The JSON keys carry an is prefix that the Java fields drop; a missing key reads as false,
     * meaning not required.
     */
    @c_2(a = "isRequiredNumbers")
    private boolean requiredNumbers;
    @c_2(a = "isRequiredSpecialCharacter")
    private boolean requiredSpecialCharacter;
    @c_2(a = "isRequiredUppercase")
    private boolean requiredUppercase;
    @c_2(a = "isRequiredLowercase")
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
