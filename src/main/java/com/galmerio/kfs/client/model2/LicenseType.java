/*
 * Assigns the five license kinds the codes 1 to 5, and looks up a constant by its code.
 */
package com.galmerio.kfs.client.model2;

public enum LicenseType {
    OFFICIAL(1),
    CUSTOM(2),
    LONG_TERM_TEST(3),
    SHORT_TERM_TEST(4),
    EVALUATION(5);

    private int code;

    LicenseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in order, so fromCode(4) yields SHORT_TERM_TEST, while an unknown code such
     * as 0 or 6 yields null.
     */
    public static LicenseType fromCode(int code) {
        for (LicenseType licenseType : LicenseType.values()) {
            if (licenseType.getCode() == code) {
                return licenseType;
            }
        }
        return null;
    }
}
