package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO of a Report List Response, used to map to raw JSON string
 *
 */
public class ReportListResponse {
    /**
     * The list stays null, not empty, when the JSON has no reports key.
     */
    @SerializedName("reports")
    private List<ReportItem> reports;
    @SerializedName("status")
    private ResponseStatus status;

    public List<ReportItem> getReports() {
        return reports;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
