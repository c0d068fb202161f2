/*
 * Receives the Retrofit response carrying a single NotificationResponse through onSuccess, or an
 * error string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.NotificationResponse;

public interface NotificationListener {

    void onSuccess(retrofit2.Response<NotificationResponse> result);

    void onError(String error);

}
