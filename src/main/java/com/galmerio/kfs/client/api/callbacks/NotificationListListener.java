/*
 * Delivers the Retrofit response carrying a NotificationListResponse to
 * onNotificationListResponse, or an error string to onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.NotificationListResponse;

public interface NotificationListListener {
    void onNotificationListResponse(retrofit2.Response<NotificationListResponse> result);

    void onFailure(String error);
}
