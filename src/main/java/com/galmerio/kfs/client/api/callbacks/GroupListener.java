/*
 * Receives the Retrofit response carrying a single GroupResponse through onSuccess, or an error
 * string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.GroupResponse;

public interface GroupListener {

    void onSuccess(retrofit2.Response<GroupResponse> result);

    void onFailure(String error);

}
