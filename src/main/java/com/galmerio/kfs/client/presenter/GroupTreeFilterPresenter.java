/*
 * Filters task summaries for a history list. A task matches when its name contains the search
 * text, regardless of case, or failing that when its first device's serial number does.
 */
package com.galmerio.kfs.client.presenter;

import com.galmerio.kfs.client.model.TaskSummary;
import com.galmerio.kfs.client.view.HistoryListView;

import java.util.ArrayList;
import java.util.List;

public class GroupTreeFilterPresenter {

    private HistoryListView view;

    public GroupTreeFilterPresenter(HistoryListView view) {
        this.view = view;
    }

    public void filterGroupTree(String text, List<TaskSummary> tasks) {

        final List<TaskSummary> filteredList = new ArrayList<>();

        if (tasks != null) {

            for (TaskSummary item : tasks) {

                TaskSummary.TaskDeviceInfo deviceInfo = null;
                // A null or empty device list leaves deviceInfo null.
                if (item.getDevices() != null && !item.getDevices().isEmpty()) {
                    deviceInfo = item.getDevices().get(0);
                }

                final String name = item.getTaskName().toLowerCase();

                // The name is checked first, and the serial is tried only when the name fails, so
                // a task is added at most once. For example, text "ab1" against name "Update" and
                // first serial "XAB12" fails on the name and matches on the serial.
                if (name.contains(text.toLowerCase())) {
                    filteredList.add(item);
                } else {
                    if (deviceInfo != null) {
                        final String sn = deviceInfo.getSerialNumber().toLowerCase();
                        if (sn.contains(text.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

            }

            view.showHistory(filteredList);
        }
    }
}
