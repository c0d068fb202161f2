/*
 * Receives the Retrofit response carrying a DeviceListResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DeviceListResponse;

public interface DeviceListListener {

    void onSuccess(retrofit2.Response<DeviceListResponse> result);

    void onError(String error);

}
