/*
 * Feeds a MultiSelectListView with rows for configuration files, each showing the file name, a
 * description obtained through MaintenanceRequest2, an avatar that doubles as a selection toggle
 * and an optional swipe-to-delete action. Tapping an avatar can start a support action mode with
 * the callback set through setContextMenuCallback, and the list view, not the adapter, holds each
 * row's checked state. The action mode and the isContextMenuShown flag are shared with the caller,
 * which clears the flag through setShownContextMenu so that the next tap can start a new mode.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.MaintenanceRequest2;

import java.io.File;
import java.util.Vector;

public class ConfigurationListAdapter extends BaseAdapter {

    private Vector<File> files;
    private Activity activity;
    private MultiSelectListView listView;
    private OnSwipeDeleteConfigurationListener deleteListener;
    private ActionMode.Callback contextMenuCallback;
    public boolean isContextMenuShown;
    private ActionMode actionMode;
    private boolean multiSelectSupport;

    public interface OnSwipeDeleteConfigurationListener {
        void onSwipeDeleteConfiguration(File item);
    }

    public ConfigurationListAdapter(Activity activity, MultiSelectListView listView, OnSwipeDeleteConfigurationListener deleteConfigurationListener) {
        super();
        this.activity = activity;
        this.listView = listView;
        this.files = new Vector<File>();
        this.deleteListener = deleteConfigurationListener;
    }

    public Vector<File> getFiles() {
        return files;
    }

    /**
     * Only swaps the list reference and does not call notifyDataSetChanged, so the caller has to
     * do that before the list redraws.
     */
    public void setFiles(Vector<File> files) {
        synchronized (files) {
            this.files = files;
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.elementAt(position);
    }

    /**
     * The position serves as the id, so an id belongs to a position rather than to a file and
     * shifts when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileViewHolder holder = null;

        // Create a view holder;
        if (convertView == null) {
            // Inflated without a parent, and the holder is stored as the tag so a recycled row
            // skips the findViewById calls.
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_setting_file_item, null);
            holder = new FileViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.settingFileName);
            holder.model = (TextView) convertView.findViewById(R.id.settingModel);
            holder.avatarIcon = (ImageView) convertView.findViewById(R.id.settingFileAvatarIcon);
            holder.avatarCircle = (ImageView) convertView.findViewById(R.id.settingFileAvatarCircle);
            holder.deleteContainer = (RelativeLayout) convertView.findViewById(R.id.deleteContainer);
            holder.swipeLayout = (com.daimajia.swipe.SwipeLayout) convertView.findViewById(R.id.swipe_layout);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        // Get the File from the Vector provided by the adapter.
        final File item = (File) getItem(position);
        if (item == null)
            return convertView;

        // Now, let's set up the view...
        File dir = item.getParentFile();
        if (dir != null) {
            String dirName = dir.getName();
        }

        final String fileName = item.getName();
        holder.fileName.setText(fileName);
        holder.model.setText(getFileDescription(item));


        holder.avatarCircle.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.indigo_A100));
        // The check icon replaces the settings icon while the list view reports this position as
        // checked, so a redraw after a selection change updates the avatar.
        if (listView.isItemChecked(position))
            holder.avatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
        else
            holder.avatarIcon.setImageResource(R.drawable.ic_config_settings_file_24dp);


        holder.avatarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts the action mode only when none is shown and multi-select is enabled;
                // later taps reuse the stored mode.
                if (!isContextMenuShown && multiSelectSupport) {
                    actionMode = ((AppCompatActivity) activity).startSupportActionMode(contextMenuCallback);
                    isContextMenuShown = true;
                }

                // A row becomes checked only when a callback is set and the row is not yet
                // checked; every other tap, including any tap with no callback, unchecks it.
                if (contextMenuCallback != null && !listView.isItemChecked(position)) {
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, false);
                }

                // Invalidating lets the action mode rebuild its menu for the new selection.
                if (actionMode != null)
                    actionMode.invalidate();
            }
        });

        // The listener is set again on every bind, so a recycled row deletes the file it now
        // shows; with no delete listener, swiping is turned off instead.
        if (holder.swipeLayout != null && deleteListener != null) {
            holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteListener.onSwipeDeleteConfiguration(item);
                }
            });
        } else if (holder.swipeLayout != null) {
            holder.swipeLayout.setSwipeEnabled(false);
        }

        return convertView;
    }

    // loads the configuration file and returns the text shown below its name
    private String getFileDescription(File file) {
        // Runs on every bind, handing the file's absolute path to loadTemplate each time the row
        // is shown.
        return MaintenanceRequest2.loadTemplate(activity, file.getAbsolutePath()).getDescription();
    }

    public void setContextMenuCallback(ActionMode.Callback callback) {
        this.contextMenuCallback = callback;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setShownContextMenu(boolean isShow) {
        this.isContextMenuShown = isShow;
    }

    public boolean getIsContextMenuShown() {
        return isContextMenuShown;
    }

    public void setMultiSelectSupport(boolean support) {
        this.multiSelectSupport = support;
    }

    /**
     * File view holder definition.
     */
    static class FileViewHolder {
        TextView fileName;
        TextView model;
        ImageView avatarIcon;
        ImageView avatarCircle;
        RelativeLayout deleteContainer;
        com.daimajia.swipe.SwipeLayout swipeLayout;
    }
}
