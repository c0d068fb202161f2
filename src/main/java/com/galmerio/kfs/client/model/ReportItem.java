/*
 * Gson model of one entry in a report list: id, priority flag, name, generation time and a nested
 * target summary, all read-only after parsing.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of Report item object, used to map to raw JSON string
 *
 */
public class ReportItem {
    @SerializedName("reportId")
    private String reportId;
    @SerializedName("priorityFlag")
    private int priorityFlag;
    @SerializedName("reportName")
    private String reportName;
    /**
     * The target key holds an object with an integer type and a count, which is parsed into
     * ReportTarget; it is null when the key is absent.
     */
    @SerializedName("target")
    private ReportTarget target;
    @SerializedName("generatedTime")
    private long generatedTime;

    public String getReportId() {
        return reportId;
    }

    public int getPriorityFlag() {
        return priorityFlag;
    }

    public String getReportName() {
        return reportName;
    }

    public ReportTarget getTarget() {
        return target;
    }

    public long getGeneratedTime() {
        return generatedTime;
    }


    public class ReportTarget {
        @SerializedName("targetType")
        private int targetType;
        @SerializedName("targetCount")
        private int targetCount;

        public int getTargetType() {
            return targetType;
        }

        public int getTargetCount() {
            return targetCount;
        }
    }
}
