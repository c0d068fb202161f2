/*
 * Assigns the five user roles the codes 1 to 5, and recovers a role from its code.
 */
package com.galmerio.kfs.client.model2;

public enum UserRole {
    SYSTEM_ADMIN(1),
    MANAGER(2),
    SERVICE(3),
    ANALYST(4),
    CUSTOMER(5);

    private int code;

    UserRole(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in order, so fromCode(2) gives MANAGER, while any unknown code gives null.
     */
    public static UserRole fromCode(int code) {
        for (UserRole role : values()) {
            if (role.getCode() == code) {
                return role;
            }
        }
        return null;
    }
}
