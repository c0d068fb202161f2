/*
 * Shows a read-only summary of a TaskCreateRequest on an IdListView. Each request field is written
 * to a matching view slot, and null fields are skipped, leaving that slot as it was. A null
 * request changes nothing.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.ScheduleType;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.model.DevicesSnapshotResponse;
import com.galmerio.kfs.device.DeviceInfo;

public class SnapshotSettingsPresenter2 {
    
    private Context context;
    private com.galmerio.kfs.client.view.IdListView view;
    
    public SnapshotSettingsPresenter2(Context ctx, com.galmerio.kfs.client.view.IdListView view1) {
        context = ctx;
        view = view1;
    }
    
    public void showSnapshotSettings(TaskCreateRequest settings) {
        if (settings != null) {
            if (settings.getSnapshotSettings() != null) {
                view.showIds(settings.getSnapshotSettings());
            }
            if (settings.getTaskName() != null) {
                view.showTitle(settings.getTaskName());
            }
            if (settings.getDescription() != null) {
                view.showSubtitle(settings.getDescription());
            }
            if (settings.isNotificationOn()) {
                view.showHint(context.getString(R.string.STRING_ON));
            } else {
                view.showHint(context.getString(R.string.STRING_OFF));
            }
            // An immediate schedule shows a fixed label; any other schedule shows the request's
            // date, formatted by DeviceInfo.formatMillis.
            if (settings.getTaskSchedule() == ScheduleType.IMMEDIATELY.getCode()) {
                view.showNote(context.getString(R.string.TASK_TRIGGER_RETRIEVE_IMMEDIATE));
            } else {
                view.showNote(DeviceInfo.formatMillis(settings.getDate()));
            }
            // With retry on, index 0 is set and the retry interval and retry count are shown; with
            // retry off, index 8 is set and neither value is written.
            if (settings.isRetryOn()) {
                view.setIndex(0);
                view.showSource(String.valueOf(settings.getRetryInterval()));
                view.showTarget(String.valueOf(settings.getRetryTimes()));
            } else {
                view.setIndex(8);
            }
            // The device ids only decide whether a list is shown; the devices themselves come from
            // the snapshot settings that SnapshotHelper loads for this context, and nothing is
            // shown when it returns null.
            if (settings.getDeviceIds() != null) {
                DevicesSnapshotResponse model = com.galmerio.kfs.client.display.SnapshotHelper.getInstance().loadSnapshotSettings(context);
                if (model != null) {
                    view.showItems(model.getDevices());
                }
            }
        }
    }
    
}
