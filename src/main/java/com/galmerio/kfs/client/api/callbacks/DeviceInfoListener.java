package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DeviceInfoResponse;

/**
 * Completion callback: a result arrives through onSuccess, and failures arrive as a message string
 * through onError.
 */
public interface DeviceInfoListener {

    void onSuccess(c.l<DeviceInfoResponse> result);

    void onError(String error);

}
