/*
 * Shows a SettingsHolder list through a method that takes a boolean flag ahead of the list. It
 * also has title, subtitle, hint and enabled setters, progress show and hide, and save and close
 * callbacks.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SettingsHolder;

import java.util.List;

public interface FlaggedListView {

    void showItemsWithFlag(boolean flag, List<SettingsHolder> items);

    void showTitle(String value);

    void setEnabled(boolean enabled);

    void showSubtitle(String value);

    void showHint(String value);

    void showProgress();

    void hideProgress();

    void onSettingsSaved();

    void onClose();
}
