package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a request object, used to map to raw JSON string after serialization
 *
 */
public class GroupTreeRequest {
    /**
     * Serialized under the key groupTreeState when sent.
     */
    @c_2(a = "groupTreeState")
    private int groupTreeState;

    public GroupTreeRequest(int groupTreeState) {
        this.groupTreeState = groupTreeState;
    }
}
