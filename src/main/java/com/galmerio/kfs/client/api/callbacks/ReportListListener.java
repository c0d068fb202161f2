/*
 * Receives the Retrofit response carrying a ReportListResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ReportListResponse;

public interface ReportListListener {

    void onSuccess(retrofit2.Response<ReportListResponse> result);

    void onError(String error);

}
