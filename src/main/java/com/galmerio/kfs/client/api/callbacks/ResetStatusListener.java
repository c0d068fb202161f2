/*
 * Receives the Retrofit response carrying a ResetStatusResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ResetStatusResponse;

public interface ResetStatusListener {

    void onSuccess(retrofit2.Response<ResetStatusResponse> result);

    void onError(String error);

}
