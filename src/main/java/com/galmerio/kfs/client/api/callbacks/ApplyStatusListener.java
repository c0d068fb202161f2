/*
 * Receives the Retrofit response carrying an ApplyStatusResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ApplyStatusResponse;

public interface ApplyStatusListener {

    void onSuccess(retrofit2.Response<ApplyStatusResponse> result);

    void onError(String error);

}
