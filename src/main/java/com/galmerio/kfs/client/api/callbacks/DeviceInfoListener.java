/*
 * Receives the Retrofit response carrying a DeviceInfo2 through onSuccess, or an error string
 * through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DeviceInfo2;

public interface DeviceInfoListener {

    void onSuccess(retrofit2.Response<DeviceInfo2> result);

    void onError(String error);

}
