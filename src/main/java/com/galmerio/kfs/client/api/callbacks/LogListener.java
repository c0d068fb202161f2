/*
 * Receives the Retrofit response carrying a LogResponse through onSuccess, or an error string
 * through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.LogResponse;

public interface LogListener {

    void onSuccess(retrofit2.Response<LogResponse> result);

    void onFailure(String error);

}
