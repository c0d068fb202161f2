/*
 * Maps toner colours to the codes 0 to 4, where code 0 is the NONE constant rather than a missing
 * value.
 */
package com.galmerio.kfs.client.model2;

public enum TonerColor {
    NONE(0),
    BLACK(1),
    CYAN(2),
    MAGENTA(3),
    YELLOW(4);

    private int code;

    TonerColor(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * fromCode(0) returns NONE, not null. Only codes outside 0 to 4, such as 5, return null.
     */
    public static TonerColor fromCode(int code) {
        for (TonerColor tonerColor : TonerColor.values()) {
            if (tonerColor.getCode() == code) {
                return tonerColor;
            }
        }
        return null;
    }
}
