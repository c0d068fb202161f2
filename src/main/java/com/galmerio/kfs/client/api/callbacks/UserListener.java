/*
 * Delivers the Retrofit response carrying a UserResponse to onUserResponse, or an error string to
 * onRequestError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.UserResponse;

public interface UserListener {

    void onUserResponse(retrofit2.Response<UserResponse> result);

    void onRequestError(String error);

}
