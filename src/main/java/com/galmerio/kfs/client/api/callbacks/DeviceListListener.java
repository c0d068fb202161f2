package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.DeviceListResponse;

/**
 * Completion callback: a result arrives through onSuccess, and failures arrive as a message string
 * through onError.
 */
public interface DeviceListListener {

    void onSuccess(c.l<DeviceListResponse> result);

    void onError(String error);

}
