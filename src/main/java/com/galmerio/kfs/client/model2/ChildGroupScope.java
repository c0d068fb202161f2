/*
 * Three child-group inclusion scopes, each carrying a fixed numeric code, 1 to 3, read through
 * getCode.
 */
package com.galmerio.kfs.client.model2;

public enum ChildGroupScope {
    NOT_INCLUDE_CHILD_GROUP(1),
    INCLUDE_ASSOCIATED_CHILD_GROUP(2),
    INCLUDE_ALL_CHILD_GROUP(3);

    private int code;

    private ChildGroupScope(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }
}
