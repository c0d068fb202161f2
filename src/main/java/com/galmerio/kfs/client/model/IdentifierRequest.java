package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of an identifier request, used to map to raw JSON string after serialization
 *
 */

public class IdentifierRequest {
    /**
     * The Java field identifier is serialized under the shorter JSON key id.
     */
    @c_2(a = "id")
    private String identifier;

    public IdentifierRequest(String identifier) {
        this.identifier = identifier;
    }
}
