/*
 * Receives the Retrofit response carrying an ActionStatusResponse through onSuccess, or an error
 * string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ActionStatusResponse;

public interface ActionStatusListener {

    void onSuccess(retrofit2.Response<ActionStatusResponse> result);

    void onFailure(String error);

}
