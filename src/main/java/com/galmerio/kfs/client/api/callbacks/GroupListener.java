package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.GroupResponse;

/**
 * Completion callback: a result arrives through onSuccess, and failures arrive as a message string
 * through onFailure.
 */
public interface GroupListener {

    void onSuccess(c.l<GroupResponse> result);

    void onFailure(String error);

}
