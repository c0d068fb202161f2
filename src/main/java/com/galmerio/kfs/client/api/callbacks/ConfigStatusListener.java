/*
 * Delivers the Retrofit response carrying a ConfigStatusResponse to onConfigStatusResponse, or an
 * error string to onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ConfigStatusResponse;

public interface ConfigStatusListener {

    void onConfigStatusResponse(retrofit2.Response<ConfigStatusResponse> result);

    void onFailure(String error);

}
