/*
 * Filters report items by a case-insensitive substring match on the report name and hands the
 * matches to the list view in their original order.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.client.view.ItemListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilterPresenter {

    private ItemListView view;
    private Context context;

    public DeviceFilterPresenter(ItemListView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void filterDevices(String text, List<ReportItem> filters) {

        final List<ReportItem> filteredList = new ArrayList<>();

        // A null list sends nothing to the view, so whatever it showed before stays. An empty
        // search text matches every item, because every string contains the empty string.
        if (filters != null) {

            for (ReportItem item : filters) {

                final String name = item.getReportName().toLowerCase();

                if (name.contains(text.toLowerCase())) {
                    filteredList.add(item);
                }
            }

            view.showItems(filteredList);
        }
    }
}
