/*
 * Delivers the Retrofit response carrying a DeleteStatusResponse to onDeleteStatusResponse, or an
 * error string to onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DeleteStatusResponse;

public interface DeleteStatusListener {

    void onDeleteStatusResponse(retrofit2.Response<DeleteStatusResponse> result);

    void onFailure(String error);

}
