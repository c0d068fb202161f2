package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Scenario Response, used to map to raw JSON string
 *
 */
public class ScenarioResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @c_2(a = "scenarioId")
    private String scenarioId;
    @c_2(a = "status")
    private ResponseStatus status;

    public String getScenarioId() {
        return scenarioId;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
