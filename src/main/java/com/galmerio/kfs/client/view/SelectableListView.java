/*
 * Shows and appends NotificationItem lists, with title, subtitle and hint text. It also has
 * progress show and hide, and refresh and close callbacks.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.NotificationItem;

import java.util.List;

public interface SelectableListView {

    void showItems(List<NotificationItem> items);

    void appendItems(List<NotificationItem> items);

    void showTitle(String value);

    void showSubtitle(String value);

    void showHint(String value);

    void showProgress();

    void hideProgress();

    void onRefresh();

    void onClose();
}
