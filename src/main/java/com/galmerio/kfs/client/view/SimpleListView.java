/*
 * Hands a list of SettingsHolder objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SettingsHolder;

import java.util.List;

public interface SimpleListView {

    void showItems(List<SettingsHolder> items);
}
