/*
 * Hands a list of NotificationItem objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.NotificationItem;

import java.util.List;

public interface ReportListView {

    void showReports(List<NotificationItem> list);
}
