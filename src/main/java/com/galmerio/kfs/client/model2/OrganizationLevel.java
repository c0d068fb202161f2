/*
 * Organization tiers with codes 1 to 5, mapped back from an integer by fromCode.
 */
package com.galmerio.kfs.client.model2;

public enum OrganizationLevel {
    REGIONAL_HEAD_QUARTER(1),
    SALES_COMPANY(2),
    DEALER(3),
    CUSTOMER(4),
    GENERIC(5);

    private int code;

    private OrganizationLevel(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Codes outside 1 to 5 return null; for example, fromCode(0) does.
     */
    public static OrganizationLevel fromCode(int code) {
        for (OrganizationLevel item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }
}
