/*
 * Delivers the Retrofit response carrying a ProgressResponse to onProgressResponse, or an error
 * string to onProgressError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ProgressResponse;

public interface ProgressListener {

    void onProgressResponse(retrofit2.Response<ProgressResponse> result);

    void onProgressError(String error);

}
