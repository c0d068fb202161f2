/*
 * Receives the Retrofit response carrying a PasswordPolicyResponse through onSuccess, or an error
 * string through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.PasswordPolicyResponse;

public interface PasswordPolicyListener {

    void onSuccess(retrofit2.Response<PasswordPolicyResponse> result);

    void onError(String error);

}
