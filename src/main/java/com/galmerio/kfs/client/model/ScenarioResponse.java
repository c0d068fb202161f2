package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Scenario Response, used to map to raw JSON string
 *
 */
public class ScenarioResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("scenarioId")
    private String scenarioId;
    @SerializedName("status")
    private ResponseStatus status;

    public String getScenarioId() {
        return scenarioId;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
