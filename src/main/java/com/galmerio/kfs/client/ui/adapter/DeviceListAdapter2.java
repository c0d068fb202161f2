/*
 * Feeds an expandable list of devices grouped under header names, where each group name keys a
 * list of devices in the shared map, and tracks a multi-selection made by tapping a row's icon.
 * The first tap starts a support action mode through the activity and callback given to
 * setSelectionSources, so that call has to happen before any row is tapped. Each tap flips the
 * device's own selected flag, then updates running counts per management state and a count of
 * flagged devices, which callers can read while the action mode is shown. Row styling is
 * recomputed on every bind from the device's flag, so recycled rows show the right state.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.DeviceState;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.HashMap;
import java.util.List;

public class DeviceListAdapter2 extends BaseExpandableListAdapter {


    // Variables
    private Context context;
    /**
     * The activity and callback stay null until setSelectionSources runs, and the click listener
     * calls the activity whenever no action mode is active.
     */
    private PermissionActivity activity;
    private android.support.v7.view.ActionMode actionMode;
    private android.support.v7.view.ActionMode.Callback actionModeCallback;
    private ExpandableListView listView;
    private List<String> groupNames;
    private HashMap<String, List<DeviceInfo2>> childItems;
    /**
     * Stays true until setActionModeActive(false) is called; while it is true a tap does not start
     * a new action mode.
     */
    private boolean actionModeActive = false;
    /**
     * Number of devices currently marked selected, kept in step by the click listener rather than
     * counted from the devices.
     */
    private int selectedCount = 0;
    private int otherCount;

    // Getters
    public boolean isActionModeActive(){
        return actionModeActive;
    }

    public android.support.v7.view.ActionMode getActionMode(){
        return actionMode;
    }

    /**
     * Sums the list sizes of every group, so it counts all devices, selected or not; every group
     * name needs an entry in the map.
     */
    public int getTotalChildCount(){
        int count = 0;
        for (String groupName : groupNames){
            count = count + childItems.get(groupName).size();
        }
        return count;
    }

    public int getSelectedCount(){
        return selectedCount;
    }

    public int getArchivedCount(){
        return archivedCount;
    }

    public int getManagedCount(){
        return managedCount;
    }

    public int getUnmanagedCount(){
        return unmanagedCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public String getGroupName(int groupPosition){
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    /**
     * Ids are positions within a group, so they repeat across groups and shift when lists change,
     * which is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public DeviceInfo2 getChildItem(int groupPosition, int childPosition) {
        String groupName = groupNames.get(groupPosition);
        return childItems.get(groupName).get(childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupName(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    // Setters
    public void setActionModeActive(boolean flag){
        actionModeActive = flag;
    }

    /**
     * Adopting a mode started elsewhere also marks it active, so the next tap invalidates this
     * mode instead of starting another.
     */
    public void setActionMode(android.support.v7.view.ActionMode mode){
        actionMode = mode;
        actionModeActive = true;
    }

    /**
     * A positive value replaces only the selected count; zero or a negative value clears every
     * counter, including the flagged count.
     */
    public void setSelectedCount(int flag){
        if (flag > 0) {
            selectedCount = flag;
        } else {
            selectedCount = 0;
            archivedCount = 0;
            managedCount = 0;
            unmanagedCount = 0;
            pendingCount = 0;
            otherCount = 0;
            flaggedCount = 0;
        }
    }

    public void setSelectionSources(android.support.v7.view.ActionMode.Callback amc, PermissionActivity act, ExpandableListView lv){
        actionModeCallback = amc;
        activity = act;
        listView = lv;
    }

    // Other
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Fields
    private int archivedCount, managedCount, unmanagedCount, pendingCount, flaggedCount;

    /**
     * True when the selected count equals the number of devices in all groups; with no devices and
     * nothing selected, 0 equals 0, so it reports true.
     */
    public boolean areAllSelected(){
        return getTotalChildCount() == getSelectedCount();
    }

    /**
     * The first argument is the new selection size, already raised or lowered by the caller, and
     * the state picks which bucket moves by one; states other than the four named ones go to the
     * other count. When the new size is zero or less, all state counts are reset instead of
     * decremented, e.g. deselecting the only selected managed device passes 0 and sets
     * managedCount to 0 directly. The flagged count is not touched here.
     */
    public void updateStatusCount(int selectedSize, DeviceState managed, boolean add){
        // If items selected
        if (selectedSize > 0) {
            selectedCount = selectedSize;

            if (add) {
                // Increase count based on state
                if (managed == DeviceState.ARCHIVED) {
                    archivedCount++;
                } else if (managed == DeviceState.MANAGED){
                    managedCount++;
                } else if (managed == DeviceState.UNMANAGED) {
                    unmanagedCount++;
                } else if (managed == DeviceState.PENDING){
                    pendingCount++;
                } else {
                    otherCount++;
                }
            } else {
                // Decrease count based on state
                if (managed == DeviceState.ARCHIVED) {
                    archivedCount--;
                } else if (managed == DeviceState.MANAGED){
                    managedCount--;
                } else if (managed == DeviceState.UNMANAGED) {
                    unmanagedCount--;
                } else if (managed == DeviceState.PENDING){
                    pendingCount--;
                } else {
                    otherCount--;
                }
            }
        } else {
            selectedCount = 0;
            archivedCount = 0;
            managedCount = 0;
            unmanagedCount = 0;
            pendingCount = 0;
            otherCount = 0;
        }
    }

    /**
     * Moves the flagged count by one only for status types the helper treats as monitoring
     * statuses. It reads selectedCount, so it has to run after updateStatusCount has stored the
     * new size: deselecting the last device sets selectedCount to 0, and this then zeroes
     * flaggedCount.
     */
    public void updateFlaggedCount(int statusType, boolean add){
        if (selectedCount > 0) {
            if (add) {
                if (DeviceStatusHelper.isMonitoringStatus(statusType)){
                    flaggedCount = flaggedCount + 1;
                }
            } else {
                if (DeviceStatusHelper.isMonitoringStatus(statusType)){
                    flaggedCount = flaggedCount - 1;
                }
            }
        } else {
            flaggedCount = 0;
        }
    }

    public boolean hasFlaggedItems(){
        return flaggedCount > 0;
    }

    /**
     * Checked rows get the check icon and highlight color; unchecked rows get the default icon and
     * a transparent background, which undoes the highlight on a recycled row.
     */
    public void applySelectionStyle(ImageView icon, RelativeLayout row, boolean isSelected){
        if (isSelected){
            icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
            row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.listView_item_checked));
        } else {
            icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_print_24dp));
            row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    public DeviceListAdapter2(Context context, List<String> groupNames, HashMap<String, List<DeviceInfo2>> childItems) {
        this.context = context;
        this.groupNames = groupNames;
        this.childItems = childItems;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childItems.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    /**
     * Reuses the recycled header view and its tag-stored holder when one is given, inflating the
     * header layout only on first use.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final HeaderHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.client_layout_device_list_header, null);
            holder = new HeaderHolder();
            holder.title = convertView.findViewById(R.id.tv_device_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        String headerTitle = groupNames.get(groupPosition);
        holder.title.setText(headerTitle);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The holder caches the row's child views in the view tag, so findViewById runs once per
        // inflated row.
        final ItemHolder itemHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.client_layout_device_list_item, null);
            itemHolder = new ItemHolder();
            itemHolder.row = convertView.findViewById(R.id.checkable_relative_layout);
            itemHolder.circle = convertView.findViewById(R.id.iv_device_circle);
            itemHolder.icon = convertView.findViewById(R.id.iv_device_icon);
            itemHolder.status = convertView.findViewById(R.id.iv_device_status);
            itemHolder.serial = convertView.findViewById(R.id.tv_device_serial);
            itemHolder.model = convertView.findViewById(R.id.tv_device_model);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        final DeviceInfo2 device = getChildItem(groupPosition, childPosition);
        String serialNumber = device.getSerialNumber();
        String modelName = device.getModelName();

        itemHolder.serial.setText(serialNumber);
        itemHolder.model.setText(modelName);

        // Set status icon
        itemHolder.status.setImageDrawable(DeviceStatusHelper.getStatusIcon(device.getStatusType(), context));
        final ItemHolder holder = itemHolder;

        // Listener
        itemHolder.icon.setOnClickListener(new View.OnClickListener() {
            // A new listener is set on every bind because recycled rows move between devices; it
            // captures this bind's device and holder.
            public void onClick(View v) {

                // The first tap while no action mode is active starts one through the activity,
                // which needs setSelectionSources to have run.
                if (!actionModeActive){
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                    actionModeActive = true;
                }

                // An unselected device becomes selected and the count grows by one; otherwise the
                // device is deselected and the count shrinks by one, with the matching state
                // bucket moving the same way.
                boolean isSelected = device.isSelected();
                if (actionModeCallback != null && !isSelected) {
                    device.setSelected(true);
                    updateStatusCount(selectedCount + 1, DeviceState.fromCode(device.getManagementStatus()), true);
                    isSelected = true;
                } else {
                    isSelected = false;
                    device.setSelected(false);
                    updateStatusCount(selectedCount - 1, DeviceState.fromCode(device.getManagementStatus()), false);
                }
                applySelectionStyle(holder.icon, holder.row, isSelected);
                // Runs after updateStatusCount so it sees the new selected count.
                updateFlaggedCount(device.getStatusType(), isSelected);
                // Invalidating makes the action mode prepare its menu again from the updated
                // counts.
                if (actionMode != null) {
                    // Update the action mode
                    actionMode.invalidate();
                }

            }
        });

        // Apply selection styles
        if (device.isSelected()) {
            // Bind-time styling from the device's stored flag, with the same icons and colors as
            // applySelectionStyle.
            itemHolder.icon.setImageResource(R.drawable.ic_check_white_24dp);
            itemHolder.row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.listView_item_checked));
        } else {
            itemHolder.icon.setImageResource(R.drawable.ic_print_24dp);
            itemHolder.row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, android.R.color.transparent));
        }

        return convertView;
    }

    /**
     * Header row holder, stored in the view tag.
     */
    static class HeaderHolder {
        TextView title;
    }

    static class ItemHolder {
        RelativeLayout row;
        ImageView circle, icon, status;
        TextView serial, model;
    }
}
