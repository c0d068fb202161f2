package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of an identifier request, used to map to raw JSON string after serialization
 *
 */

public class IdentifierRequest {
    /**
     * The Java field identifier is serialized under the shorter JSON key id.
     */
    @SerializedName("id")
    private String identifier;

    public IdentifierRequest(String identifier) {
        this.identifier = identifier;
    }
}
