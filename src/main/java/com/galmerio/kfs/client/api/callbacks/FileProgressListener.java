/*
 * onSuccess gets the Retrofit response carrying a ProgressResponse2 together with a fileId string,
 * and onFileProgressError gets an error string.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ProgressResponse2;

public interface FileProgressListener {

    void onSuccess(retrofit2.Response<ProgressResponse2> result, String fileId);

    void onFileProgressError(String error);

}
