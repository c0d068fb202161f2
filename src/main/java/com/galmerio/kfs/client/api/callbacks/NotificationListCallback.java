/*
 * Delivers the Retrofit response carrying a NotificationListResponse to onNotificationsReceived,
 * or an error string to onRequestError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.NotificationListResponse;

public interface NotificationListCallback {

    void onNotificationsReceived(retrofit2.Response<NotificationListResponse> result);

    void onRequestError(String error);

}
