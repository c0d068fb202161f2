/*
 * Receives the Retrofit response carrying a SnapshotListResponse through onSuccess, or an error
 * string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.SnapshotListResponse;

public interface SnapshotListListener {

    void onSuccess(retrofit2.Response<SnapshotListResponse> result);

    void onFailure(String error);

}
