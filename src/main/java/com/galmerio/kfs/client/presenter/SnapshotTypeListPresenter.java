/*
 * Builds the snapshot type list from settings stored on the device, with no network call, and
 * hands it to a simple list view. loadSnapshotTypes reads the stored codes through SnapshotHelper
 * and makes one SettingsHolder per SnapshotSetting other than IMAGE, SYSTEM_SETTING_LIST and
 * ON_DEMAND_USB_LOG, in declaration order.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.client.model2.SnapshotSetting;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.view.SimpleListView;

import java.util.ArrayList;
import java.util.List;

public class SnapshotTypeListPresenter {

    private Context context;
    private SimpleListView view;

    public SnapshotTypeListPresenter(Context context, SimpleListView view) {
        this.context = context;
        this.view = view;
    }

    public void loadSnapshotTypes() {
        List<SettingsHolder> items = new ArrayList<>();
        // A type is marked enabled when the stored codes hold its own code.
        List<Integer> stored = SnapshotHelper.getInstance().loadSnapshotSettings(context).getSnapshotSettings();

        for(SnapshotSetting setting : SnapshotSetting.values()) {
            if (setting != SnapshotSetting.IMAGE && setting != SnapshotSetting.SYSTEM_SETTING_LIST
                    && setting != SnapshotSetting.ON_DEMAND_USB_LOG) {
                SettingsHolder holder = new SettingsHolder();

                // contains compares Integer values, so the int code is autoboxed before the check.
                holder.setEnabled(stored.contains(setting.getCode()));

                holder.setSettings(setting);

                items.add(holder);
            }

            view.showItems(items);
        }
    }
}
