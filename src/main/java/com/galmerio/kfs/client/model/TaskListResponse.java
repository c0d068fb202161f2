/*
 * Gson-mapped response with TaskSummary entries under tasks plus the shared status; the list is
 * null if the key is absent.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * タスクリストレスポンス.
 */
public class TaskListResponse {

    @SerializedName("tasks")
    private List<TaskSummary> tasks;

    @SerializedName("status")
    private ResponseStatus status;

    public List<TaskSummary> getTasks() {
        return tasks;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
