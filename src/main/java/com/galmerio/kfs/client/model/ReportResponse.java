package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Report Response, used to map to raw JSON string
 *
 */
public class ReportResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @c_2(a = "report")
    private ReportInfo report;
    @c_2(a = "status")
    private ResponseStatus status;

    public ReportInfo getReport() {
        return report;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
