/*
 * Hands a list of TaskSummary objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.TaskSummary;

import java.util.List;

public interface HistoryListView {

    void showHistory(List<TaskSummary> list);
}
