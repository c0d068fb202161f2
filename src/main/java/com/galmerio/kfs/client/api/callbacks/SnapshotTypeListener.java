/*
 * Receives the Retrofit response carrying a SnapshotTypeResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.SnapshotTypeResponse;

public interface SnapshotTypeListener {

    void onSuccess(retrofit2.Response<SnapshotTypeResponse> result);

    void onError(String error);

}
