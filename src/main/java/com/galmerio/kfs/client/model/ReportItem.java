package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of Report item object, used to map to raw JSON string
 *
 */
public class ReportItem {
    @c_2(a = "reportId")
    private String reportId;
    @c_2(a = "priorityFlag")
    private int priorityFlag;
    @c_2(a = "reportName")
    private String reportName;
    /**
     * Null when the JSON has no target key, so callers must check it before reading the counts.
     */
    @c_2(a = "target")
    private ReportTarget target;
    @c_2(a = "generatedTime")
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


    /**
     * Inner, non-static class; both counts are zero when their keys are missing.
     */
    public class ReportTarget {
        @c_2(a = "targetType")
        private int targetType;
        @c_2(a = "targetCount")
        private int targetCount;

        public int getTargetType() {
            return targetType;
        }

        public int getTargetCount() {
            return targetCount;
        }
    }
}
