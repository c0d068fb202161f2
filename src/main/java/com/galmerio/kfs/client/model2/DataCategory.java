/*
 * Gives each of the fifteen data categories a numeric code from 1 to 15 in declaration order, and
 * converts a code back to its constant.
 */
package com.galmerio.kfs.client.model2;

public enum DataCategory {
    ADDRESS_BOOK(1),
    JOB_ACCOUNT(2),
    ONE_TOUCH(3),
    USER(4),
    IC_CARD(5),
    DOCUMENT_BOX(6),
    PROGRAM(7),
    SHORTCUT(8),
    FAX_FORWARD(9),
    SYSTEM(10),
    NETWORK(11),
    JOB_SETTING(12),
    FAX_SETTING(13),
    PRINTER(14),
    PANEL_SETTING(15);

    /**
     * No two constants share a code, so each code names at most one constant.
     */
    private int code;

    DataCategory(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Does a linear scan of values(): for example fromCode(3) returns ONE_TOUCH, while 0 or 16
     * return null, which callers must handle.
     */
    public static DataCategory fromCode(int code) {
        for (DataCategory dataCategory : DataCategory.values()) {
            if (dataCategory.getCode() == code) {
                return dataCategory;
            }
        }
        return null;
    }
}
