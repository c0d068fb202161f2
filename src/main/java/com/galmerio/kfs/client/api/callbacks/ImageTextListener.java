/*
 * Receives the Retrofit response carrying an ImageTextResponse through onSuccess, or an error
 * string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ImageTextResponse;

public interface ImageTextListener {

    void onSuccess(retrofit2.Response<ImageTextResponse> result);

    void onFailure(String error);

}
