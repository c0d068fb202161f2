/*
 * Delivers the Retrofit response carrying a SimpleStatusResponse to onSimpleStatusResponse, or an
 * error string to onRequestError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.SimpleStatusResponse;

public interface SimpleStatusListener {

    void onSimpleStatusResponse(retrofit2.Response<SimpleStatusResponse> result);

    void onRequestError(String error);

}
