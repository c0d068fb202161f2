/*
 * Delivers the Retrofit response carrying a ScenarioResponse to onScenarioResponse, or an error
 * string to onRequestError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ScenarioResponse;

public interface ScenarioListener {

    void onScenarioResponse(retrofit2.Response<ScenarioResponse> result);

    void onRequestError(String error);

}
