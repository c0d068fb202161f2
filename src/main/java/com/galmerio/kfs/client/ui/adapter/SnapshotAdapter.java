/*
 * Backs a multi-select list view of snapshots, showing each one's type title and icon,
 * description, timestamp and formatted size. Selection state lives in the MultiSelectListView's
 * checked items: getView paints a row highlighted or plain from that state, and tapping a row's
 * icon starts a support action mode through actionCallback if none is active yet, flips the row's
 * checked state and repaints it. After each tap the current action mode is invalidated so its
 * callback can refresh its menu. The owning screen shares actionMode and actionModeActive with the
 * adapter through the accessors and must reset the flag once the mode ends, since a tap starts a
 * new mode only while the flag is false.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.ui.components.CheckableRelativeLayout;
import com.galmerio.kfs.ui.components.MultiSelectListView;

import java.util.List;

public class SnapshotAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Source of truth for which rows are selected; the adapter reads and writes checked states
     * here instead of keeping its own set.
     */
    private MultiSelectListView listView;
    private List<SnapshotInfo> snapshots;
    /**
     * Set when a tap starts the mode or through setActionMode, and invalidated after every tap so
     * the callback can update its menu.
     */
    private android.support.v7.view.ActionMode actionMode;
    private android.support.v7.view.ActionMode.Callback actionCallback;
    /**
     * A tap starts a new action mode only while this is false; the owner clears it through
     * setActionModeActive or directly when the mode closes.
     */
    public boolean actionModeActive = false;
    /**
     * When true, getView binds data only and attaches no selection painting or tap listener.
     */
    private boolean readOnly = false;
    
    public SnapshotAdapter(Activity activity, List<SnapshotInfo> snapshots) {
        this.activity = activity;
        this.snapshots = snapshots;
    }

    /**
     * Used for selectable lists; the listView given here is read whenever readOnly is false.
     */
    public SnapshotAdapter(Activity activity, List<SnapshotInfo> snapshots, MultiSelectListView listView) {
        this.activity = activity;
        this.snapshots = snapshots;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    public SnapshotInfo getSnapshot(int position) {
        return snapshots.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSnapshot(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SnapshotViewHolder selectedHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.client_layout_snapshot_item, null);

            // This holder is only stored as the tag; the one used below is always read back from
            // the tag, whether the row is new or recycled.
            SnapshotViewHolder holder = new SnapshotViewHolder();
            holder.container = (CheckableRelativeLayout) convertView.findViewById(R.id.checkable_relative_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_snapshot_icon);
            holder.circle = (ImageView) convertView.findViewById(R.id.iv_snapshot_circle);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.timestampText = (TextView) convertView.findViewById(R.id.tv_timestamp);
            holder.sizeText = (TextView) convertView.findViewById(R.id.tv_size);
            holder.spacer = (TextView) convertView.findViewById(R.id.tv_spacer);
            convertView.setTag(holder);
        } 
        
        // Reading the tag for both new and recycled rows gives one holder variable for the rest of
        // the method.
        SnapshotViewHolder holder = (SnapshotViewHolder) convertView.getTag();

        SnapshotInfo snapshot = getSnapshot(position);
        if (snapshot != null) {
            holder.nameText.setText(SnapshotHelper.getSnapshotTypeTitle(snapshot.getSnapshotType()));
            holder.icon.setImageResource(SnapshotHelper.getSnapshotTypeIcon(snapshot.getSnapshotType()));

            // A null description leaves the description and spacer visibility as the recycled row
            // had them; an empty one hides the description and keeps the spacer's space, and any
            // other value shows the text and removes the spacer.
            if(snapshot.getDescription() != null) {
                if(snapshot.getDescription().isEmpty()) {
                    holder.descText.setVisibility(View.GONE);
                    holder.spacer.setVisibility(View.INVISIBLE);
                } else {
                    holder.spacer.setVisibility(View.GONE);
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText(snapshot.getDescription());
                }
            }

            holder.timestampText.setText(DeviceInfo.formatMillis(snapshot.getTimestamp()));
            // The size is cast to long before ReportHelper-style formatting by
            // SnapshotHelper.formatFileSize.
            holder.sizeText.setText(SnapshotHelper.formatFileSize((long) snapshot.getSize()));
        }

        if(readOnly) {
            //do nothing
        } else {
            //set the selected state for any items already selected
            if (listView.isItemChecked(position)) {
                highlightItem(holder);
            } else {
                // An unchecked row is repainted fully plain, since a recycled view may still carry
                // a previous row's highlight.
                holder.container.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.transparent));
                holder.icon.clearColorFilter();
                holder.circle.clearColorFilter();
            }


            // Copied into a final variable so the listener created below can reach this row's
            // holder.
            selectedHolder = holder;
            //when the icon is tapped, start the action mode if needed and toggle the item's selection
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!actionModeActive) {
                        // Needs the activity to be an AppCompatActivity; the returned mode is kept
                        // so later taps can invalidate it.
                        actionMode = ((android.support.v7.app.AppCompatActivity) activity).startSupportActionMode(actionCallback);
                        actionModeActive = true;
                    }

                    // Checks the row only when a callback is set and the row is not yet checked;
                    // in every other case the row is unchecked and repainted plain.
                    if (actionCallback != null && !listView.isItemChecked(position)) {
                        listView.setItemChecked(position, true);
                        highlightItem(selectedHolder);
                    } else {
                        listView.setItemChecked(position, false);
                        selectedHolder.container.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.transparent));
                        selectedHolder.icon.clearColorFilter();
                        selectedHolder.circle.clearColorFilter();
                        // Unchecking restores the type icon that highlightItem replaced with the
                        // check mark.
                        SnapshotInfo tapped = getSnapshot(position);
                        if (tapped != null) {
                            selectedHolder.icon.setImageResource(SnapshotHelper.getSnapshotTypeIcon(tapped.getSnapshotType()));
                        }
                    }

                    // Invalidating asks the action mode callback to prepare its menu again, for
                    // example to reflect the new number of checked rows.
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                }
            });

        }

        return convertView;
    }
    
    /**
     * Must be set before the first tap for rows to become checked; without it a tap still starts a
     * mode but unchecks the row.
     */
    public void setActionModeCallback(android.support.v7.view.ActionMode.Callback actionCallback) {
        this.actionCallback = actionCallback;
    }

    public void setActionModeActive(boolean active) {
        this.actionModeActive = active;
    }

    public void setActionMode(android.support.v7.view.ActionMode val) {
        this.actionMode = val;
    }

    public android.support.v7.view.ActionMode getActionMode() {
        return this.actionMode;
    }

    public boolean isActionModeActive() {
        return this.actionModeActive;
    }

    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    /**
     * Swaps the type icon for a white check mark on a blue circle and tints the row background;
     * unchecking in the tap listener reverses each of these four changes.
     */
    private void highlightItem(SnapshotViewHolder holder) {
        holder.icon.setImageResource(R.drawable.ic_check_white_24dp);
        holder.icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
        holder.circle.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.blue_600));
        holder.container.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.listView_item_checked));
    }

    static class SnapshotViewHolder {
        CheckableRelativeLayout container;
        ImageView icon;
        ImageView circle;
        TextView nameText;
        TextView descText;
        TextView timestampText;
        TextView sizeText;
        TextView spacer;
    }
}
