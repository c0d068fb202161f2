/*
 * Receives the Retrofit response carrying a SnapshotSettingsResponse through onSuccess, or an
 * error string through onRequestError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.SnapshotSettingsResponse;

public interface SnapshotSettingsListener {

    void onSuccess(retrofit2.Response<SnapshotSettingsResponse> result);

    void onRequestError(String error);

}
