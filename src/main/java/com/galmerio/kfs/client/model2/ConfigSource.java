/*
 * Names four configuration sources, each built with a numeric code 1 to 4.
 */
package com.galmerio.kfs.client.model2;

public enum ConfigSource {
    APPLY_ACTIONS(1),
    CURRENT_SETTING(2),
    SAVED_CONFIGURATION(3),
    SHARED_CONFIGURATION(4);
    
    private int code;

    private ConfigSource(int code) {
        this.code = code;
    }
    
}
