/*
 * Shows a SettingsHolder list with a title, progress show and hide, and a refresh callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SettingsHolder;

import java.util.List;

public interface ListFooterView {

    void showItems(List<SettingsHolder> items);

    void showTitle(String value);

    void showProgress();

    void hideProgress();

    void onRefresh();
}
