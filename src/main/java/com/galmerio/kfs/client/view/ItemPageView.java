/*
 * Manages a LogEntry list with clear, show and append methods. It also sets a title and a selected
 * index, has progress show and dismiss, and has a refresh callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.LogEntry;

import java.util.List;

public interface ItemPageView {

    void clearItems();

    void showItems(List<LogEntry> items);

    void appendItems(List<LogEntry> items);

    void showTitle(String title);

    void setSelectedIndex(int index);

    void showProgress();

    void dismissProgress();

    void onRefresh();
}
