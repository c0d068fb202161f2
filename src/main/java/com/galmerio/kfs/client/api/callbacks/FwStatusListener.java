/*
 * Receives the Retrofit response carrying a FwStatusResponse through onSuccess, or an error string
 * through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.FwStatusResponse;

public interface FwStatusListener {

    void onSuccess(retrofit2.Response<FwStatusResponse> result);

    void onError(String error);

}
