/*
 * Receives the Retrofit response carrying a StatusResponse through onSuccess, or an error string
 * through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.StatusResponse;

public interface StatusListener {

    void onSuccess(retrofit2.Response<StatusResponse> result);

    void onError(String error);

}
