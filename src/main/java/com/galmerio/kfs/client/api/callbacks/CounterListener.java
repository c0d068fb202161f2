/*
 * Receives the Retrofit response carrying a CounterResponse through onSuccess, or an error string
 * through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.CounterResponse;

public interface CounterListener {

    void onSuccess(retrofit2.Response<CounterResponse> result);

    void onFailure(String error);

}
