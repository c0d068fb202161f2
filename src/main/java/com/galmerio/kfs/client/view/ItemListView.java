/*
 * Hands a list of ReportItem objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.ReportItem;

import java.util.List;

public interface ItemListView {

    void showItems(List<ReportItem> items);
}
