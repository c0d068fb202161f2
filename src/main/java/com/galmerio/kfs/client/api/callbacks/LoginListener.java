/*
 * Receives the Retrofit response carrying a LoginResponse through onSuccess, or an error string
 * through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.LoginResponse;

public interface LoginListener {

    void onSuccess(retrofit2.Response<LoginResponse> result);

    void onFailure(String error);

}
