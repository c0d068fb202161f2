package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

import java.util.List;

/**
 * POJO of a Report List Response, used to map to raw JSON string
 *
 */
public class ReportListResponse {
    /**
     * The list stays null, not empty, when the JSON has no reports key.
     */
    @c_2(a = "reports")
    private List<ReportItem> reports;
    @c_2(a = "status")
    private ResponseStatus status;

    public List<ReportItem> getReports() {
        return reports;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
