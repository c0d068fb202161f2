/*
 * Delivers the Retrofit response carrying a ScenarioStatusResponse to onScenarioStatusResponse, or
 * an error string to onScenarioStatusError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.ScenarioStatusResponse;

public interface ScenarioStatusListener {

    void onScenarioStatusResponse(retrofit2.Response<ScenarioStatusResponse> result);

    void onScenarioStatusError(String error);

}
