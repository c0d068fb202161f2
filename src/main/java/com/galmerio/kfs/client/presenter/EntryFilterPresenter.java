/*
 * Filters notification items by a case-insensitive substring match on their serial number and
 * passes the matches, order kept, to the report list view.
 */
package com.galmerio.kfs.client.presenter;

import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.client.view.ReportListView;

import java.util.ArrayList;
import java.util.List;

public class EntryFilterPresenter {

    private ReportListView view;

    public EntryFilterPresenter(ReportListView view) {
        this.view = view;
    }

    public void filterEntries(String text, List<NotificationItem> notifications) {

        final List<NotificationItem> filteredList = new ArrayList<>();

        // With a null list the view is not called at all. With an empty list it receives an empty
        // result.
        if (notifications != null) {

            for (NotificationItem item : notifications) {

                final String name = item.getSerialNumber().toLowerCase();

                if (name.contains(text.toLowerCase())) {
                    filteredList.add(item);
                }
            }

            view.showReports(filteredList);
        }
    }
}
