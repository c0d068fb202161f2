/*
 * Lists notifications with single selection driven by taps on each row's icon. selectedPosition
 * holds the one checked row, or -1 for none. A tap starts the support action mode through the
 * activity and callback from setActionModeSources if none is active, toggles the position,
 * invalidates the mode and asks the list to rebind, so the row checked before is redrawn
 * unchecked. While no action mode is active, binding clears the selection, so setting the flag to
 * false drops the choice on the next redraw.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    private Context context;
    private List<NotificationItem> notifications;
    private android.support.v7.view.ActionMode.Callback actionModeCallback;
    private android.support.v7.view.ActionMode actionMode;
    private PermissionActivity activity;
    private boolean actionModeActive = false;
    /**
     * When true, getView attaches no icon listener to the rows it binds.
     */
    private boolean clickDisabled = false;
    /**
     * -1 means no row is selected; any other value is an index into notifications.
     */
    private int selectedPosition = -1;
    private boolean showSerial;

    // Setters
    public void setShowSerial(boolean flag){
        showSerial = flag;
    }

    public void setActionModeSources(android.support.v7.view.ActionMode.Callback acm, PermissionActivity act){
        actionModeCallback = acm;
        activity = act;
    }

    public void setClickDisabled(boolean flag){
        clickDisabled = flag;
    }

    public void setActionMode(android.support.v7.view.ActionMode acm){
        actionMode = acm;
        actionModeActive = true;
    }

    public android.support.v7.view.ActionMode getActionMode(){
        return actionMode;
    }

    public boolean isActionModeActive(){
        return actionModeActive;
    }

    public void setActionModeActive(boolean flag){
        actionModeActive = flag;
    }

    /**
     * Toggling the same position twice clears it: toggling 3 sets 3, toggling 3 again sets -1, and
     * toggling 4 then moves it to 4. The list is not told to redraw here.
     */
    public void toggleSelection(int position){
        if (selectedPosition != position){
            selectedPosition = position;
        } else {
            selectedPosition = -1;
        }
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * Only valid while getSelectedPosition() is not -1, since List.get(-1) throws
     * IndexOutOfBoundsException.
     */
    public NotificationItem getSelectedItem(){
        return notifications.get(selectedPosition);
    }

    // Getters
    public NotificationItem getNotification(int position){
        return notifications.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Constructor
    public NotificationListAdapter(Context context, List<NotificationItem> notifications) {

        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final NotificationViewHolder itemHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the parent without attaching, so the row's layout params come from
            // the list.
            convertView = inflater.inflate(R.layout.client_layout_notification_list_item, parent, false);
            itemHolder = new NotificationViewHolder();
            itemHolder.checkableLayout = convertView.findViewById(R.id.checkable_relative_layout);
            itemHolder.icon = convertView.findViewById(R.id.iv_notification_icon);
            itemHolder.serial = convertView.findViewById(R.id.tv_device_serial);
            itemHolder.subtype = convertView.findViewById(R.id.tv_subtype);
            itemHolder.flagIcon = convertView.findViewById(R.id.iv_notification_flag_icon);
            itemHolder.dateTime = convertView.findViewById(R.id.tv_date_time);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (NotificationViewHolder) convertView.getTag();
        }


        // Set values
        final NotificationItem notification = notifications.get(position);

        if (notification != null) {
            String serial = notification.getSerialNumber();
            long dateTime = notification.getReceivedTime();

            if (!showSerial){
                itemHolder.serial.setVisibility(View.GONE);
            }

            // A null serial or a zero date clears the recycled view's previous text.
            if (serial != null) {
                itemHolder.serial.setText(serial);
            } else {
                itemHolder.serial.setText("");
            }
            itemHolder.subtype.setText(NotificationHelper.getNotificationTitle(context, notification));
            itemHolder.flagIcon.setImageResource(NotificationHelper.getPriorityIcon(notification.getPriorityFlag()));

            if (dateTime != 0){
                itemHolder.dateTime.setText(DeviceInfo.formatMillis(dateTime));
            } else {
                itemHolder.dateTime.setText("");
            }

            // Selection style
            if (!actionModeActive){
                // Outside an action mode no row may stay checked, so a selection left from an
                // ended mode is dropped here.
                selectedPosition = -1;
            }

            boolean isChecked = position == selectedPosition;

            bindSelectionState(itemHolder.icon, itemHolder.checkableLayout, isChecked, notification);

            if (!clickDisabled) {
                // Click for icon (not layout)
                final boolean wasChecked = isChecked;
                itemHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // applySelection repeats this check and the invalidate, and finds the mode
                        // already started.
                        if (!actionModeActive) {
                            actionMode = activity.startSupportActionMode(actionModeCallback);
                            actionModeActive = true;
                        }

                        applySelection(position, wasChecked);
                        if (actionMode != null) {
                            // Update the action mode
                            actionMode.invalidate();
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Checked rows show the check icon and highlight; unchecked rows get back the notification's
     * own icon and a transparent background.
     */
    private void bindSelectionState(ImageView icon, RelativeLayout checkableLayout, boolean isChecked, NotificationItem notification) {

        if (isChecked) {
            icon.setImageResource(R.drawable.ic_check_white_24dp);
            checkableLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.listView_item_checked));
        } else {

            icon.setImageDrawable(NotificationHelper.getNotificationIcon(notification, context));
            checkableLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    // Listener
    private void applySelection(int position, boolean wasChecked) {

        // If action mode is not active
        if (!actionModeActive) {
            actionMode = activity.startSupportActionMode(actionModeCallback);
            actionModeActive = true;
        }

        // Handle checking/single clicking of adapter row
        if (!wasChecked) {
            // Example: with row 2 checked, tapping row 5 was bound with wasChecked false, so
            // selectedPosition becomes 5 and the rebind below draws row 2 unchecked; tapping row 5
            // again sets -1.
            selectedPosition = position;
        } else {
            selectedPosition = -1;
        }
        if (actionMode != null) {
            // Update the action mode
            actionMode.invalidate();
        }
        // Rebinds all visible rows so their styles and listeners pick up the new selected
        // position.
        notifyDataSetChanged();
    }

    static class NotificationViewHolder {
        RelativeLayout checkableLayout;
        ImageView icon, flagIcon;
        TextView serial, subtype, dateTime;
    }
}
