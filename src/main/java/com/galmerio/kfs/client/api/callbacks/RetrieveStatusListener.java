/*
 * Delivers the Retrofit response carrying a RetrieveStatusResponse to onRetrieveStatusResponse, or
 * an error string to onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.RetrieveStatusResponse;

public interface RetrieveStatusListener {

    void onRetrieveStatusResponse(retrofit2.Response<RetrieveStatusResponse> result);

    void onFailure(String error);

}
