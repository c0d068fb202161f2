/*
 * Shows and appends ReportItem lists and sets a title and subtitle. It also has hideList, a
 * loading call, and refresh and close callbacks.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.ReportItem;

import java.util.List;

public interface PagedListView {

    void showItems(List<ReportItem> items);

    void appendItems(List<ReportItem> items);

    void showTitle(String value);

    void showSubtitle(String value);

    void hideList();

    void showLoading();

    void onRefresh();

    void onClose();
}
