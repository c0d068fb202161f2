/*
 * Receives the Retrofit response carrying a single ReportResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ReportResponse;

public interface ReportListener {

    void onSuccess(retrofit2.Response<ReportResponse> result);

    void onError(String error);
}
