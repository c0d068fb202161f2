/*
 * One log record parsed by Gson and exposed read-only through getters. Absent numeric keys default
 * to 0 and absent strings to null.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

public class LogEntry {

    /**
     * The JSON key is "type" while the field and getter use logType, so a rename must leave the
     * annotation as it is.
     */
    @SerializedName("type")
    private int logType;

    @SerializedName("detail")
    private String detail;

    /**
     * Both time values are kept as raw longs with no conversion here. Their unit is whatever the
     * server sends.
     */
    @SerializedName("datetime")
    private long datetime;

    @SerializedName("startTime")
    private long startTime;

    @SerializedName("counter")
    private int counter;

    @SerializedName("description")
    private String description;

    @SerializedName("code")
    private String code;

    @SerializedName("supplementalInfo")
    private String supplementalInfo;

    @SerializedName("tonerSerialNumber")
    private String tonerSerialNumber;

    public int getLogType() {
        return logType;
    }

    public String getDetail() {
        return detail;
    }

    public long getDatetime() {
        return datetime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCounter() {
        return counter;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getSupplementalInfo() {
        return supplementalInfo;
    }

    public String getTonerSerialNumber() {
        return tonerSerialNumber;
    }
}
