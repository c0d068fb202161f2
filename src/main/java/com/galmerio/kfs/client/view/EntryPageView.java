/*
 * Takes TaskSummary lists through two methods, each with its own boolean flag. It also has message
 * and title text, a hide call for the task list, a progress call and a refresh callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.TaskSummary;

import java.util.List;

public interface EntryPageView {

    void setEntries(List<TaskSummary> list, boolean selectFirst);

    void showMessage(String text);

    void addEntries(List<TaskSummary> list, boolean append);

    void showTitle(String text);

    void hideTaskList();

    void showProgress();

    void onRefresh();
}
