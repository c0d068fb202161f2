package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Report Response, used to map to raw JSON string
 *
 */
public class ReportResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("report")
    private ReportInfo report;
    @SerializedName("status")
    private ResponseStatus status;

    public ReportInfo getReport() {
        return report;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
