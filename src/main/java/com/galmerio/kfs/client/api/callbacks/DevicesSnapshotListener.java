/*
 * onSuccess gets the Retrofit response carrying a DevicesSnapshotResponse together with an
 * isLoadMore flag, and onRequestError gets an error string.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DevicesSnapshotResponse;

public interface DevicesSnapshotListener {

    void onSuccess(retrofit2.Response<DevicesSnapshotResponse> result, boolean isLoadMore);

    void onRequestError(String error);

}
