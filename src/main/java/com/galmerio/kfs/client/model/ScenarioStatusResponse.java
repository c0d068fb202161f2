/*
 * Gson-mapped response returning a scenario ID string alongside the shared status; the ID is null
 * if the JSON lacks it.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * シナリオステータスレスポンス.
 */
public class ScenarioStatusResponse {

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
