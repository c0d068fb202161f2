/*
 * Maps the two client kinds to the numeric codes 1 and 2, and maps a code back to its constant.
 */
package com.galmerio.kfs.client.model2;

public enum ClientType {
    KFS_MANAGER(1),
    MOBILE(2);

    private int code;

    ClientType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order, so fromCode(2) gives MOBILE, while any code other than
     * 1 or 2 gives null.
     */
    public static ClientType fromCode(int code) {
        for (ClientType clientType : ClientType.values()) {
            if (clientType.getCode() == code) {
                return clientType;
            }
        }
        return null;
    }
}
