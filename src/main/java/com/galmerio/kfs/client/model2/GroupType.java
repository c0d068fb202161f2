/*
 * Two group kinds with codes 1 and 2.
 */
package com.galmerio.kfs.client.model2;

public enum GroupType {
    GROUP(1),DELEGATE_GROUP(2);

    private int code;

    private GroupType(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Any code other than 1 or 2 returns null; for example, fromCode(0) yields null.
     */
    public static GroupType fromCode(int code) {
        for (GroupType group : values()) {
            if (group.getCode() == code) {
                return group;
            }
        }
        return null;
    }
}
