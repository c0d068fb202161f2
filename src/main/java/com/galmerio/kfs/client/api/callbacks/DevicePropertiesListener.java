/*
 * Receives the Retrofit response carrying a DevicePropertiesResponse through onSuccess, or an
 * error string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DevicePropertiesResponse;

public interface DevicePropertiesListener {

    void onSuccess(retrofit2.Response<DevicePropertiesResponse> result);

    void onFailure(String error);

}
