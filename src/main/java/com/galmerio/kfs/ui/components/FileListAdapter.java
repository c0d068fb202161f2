/*
 * Backs a multi-select list of saved report files, binding each row from a FileRecord and choosing
 * what the row shows from three sources: SavingMonitor while the file is still being written, the
 * upload state in QueueDataStore, and SendingMonitor's byte count during an upload. Rows whose
 * file is still saving are disabled and can't be swiped or selected. Tapping a row's avatar starts
 * the support action mode on the first tap and toggles that row's checked state in the list view.
 * The action mode, its callback and the shown flag are shared with the host through setters and
 * getters so it can reset them. Delete taps are passed to the listener.
 */
package com.galmerio.kfs.ui.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.database.QueueDataStore;
import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.model.FileRecord;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

public class FileListAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by setFiles; every position-based method reads from whichever vector is
     * current.
     */
    private Vector<FileRecord> files = new Vector<FileRecord>();

    private Activity activity;
    private MultiSelectListView listView;
    private ActionMode.Callback contextMenuCallback;
    private ActionMode actionMode;
    /**
     * Set on the first avatar tap and cleared only through setShownContextMenu, so the action mode
     * is started at most once until the host resets this flag.
     */
    private boolean contextMenuShown;

    private OnSwipeDeleteReportFileListener listener;

    public FileListAdapter(Activity activity, MultiSelectListView listView, OnSwipeDeleteReportFileListener listener) {
        this.activity = activity;
        this.listView = listView;
        this.listener = listener;
    }

    public Vector<FileRecord> getFiles() {
        return files;
    }

    public void setFiles(Vector<FileRecord> files) {
        // The lock is taken on the incoming vector, not the adapter. The old vector is emptied
        // before the reference is swapped, so a caller still holding the list from getFiles sees
        // it empty. The new vector is kept as given, not copied.
        synchronized (files) {
            this.files.clear();
            this.files = files;
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileRecord getItem(int position) {
        // An out-of-range position makes elementAt throw; the trace is printed and null is
        // returned, which callers treat as no item.
        FileRecord item = null;
        try {
            item = files.elementAt(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        FileRecord item = getItem(position);
        // A row stays disabled while its checksum is still being saved, so the list ignores taps
        // on it until saving ends.
        return item != null
                && !SavingMonitor.getInstance().isStillSaving(item.getChecksum());
    }

    public synchronized void setItem(FileRecord file, int index) {
        // Indexes outside [0, size) are silently ignored. For insertItem this means index equal to
        // size is rejected, so it can't append at the end.
        if (index >= 0 && index < files.size()) {
            files.setElementAt(file, index);
        }
    }

    public synchronized void insertItem(FileRecord file, int index) {
        if (index >= 0 && index < files.size()) {
            files.insertElementAt(file, index);
        }
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView statusIcon;
        TextView statusText;
        ProgressBar progressBar;
        TextView sizeText;
        ImageView avatarCircle;
        ImageView avatarIcon;
        RelativeLayout deleteContainer;
        CheckableSwipeLayout swipeLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView == null) {
            rowView = LayoutInflater.from(activity).inflate(R.layout.layout_file_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)rowView.findViewById(R.id.fileTitle);
            holder.statusIcon = (ImageView)rowView.findViewById(R.id.fileStatusIcon);
            holder.statusText = (TextView)rowView.findViewById(R.id.fileStatusText);
            holder.progressBar = (ProgressBar)rowView.findViewById(R.id.fileProgressBar);
            holder.sizeText = (TextView)rowView.findViewById(R.id.fileSize);
            holder.avatarCircle = (ImageView)rowView.findViewById(R.id.snapshotAvatarCircle);
            holder.avatarIcon = (ImageView)rowView.findViewById(R.id.snapshotAvatarIcon);
            holder.deleteContainer = (RelativeLayout)rowView.findViewById(R.id.deleteContainer);
            holder.swipeLayout = (CheckableSwipeLayout)rowView.findViewById(R.id.swipe_layout);
            rowView.setTag(holder);
        }
        else {
            rowView = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        FileRecord record = getItem(position);
        if (record == null) {
            // A position that no longer exists leaves the row as it was, including any stale
            // content from a recycled view.
            return rowView;
        }
        String checksum = record.getChecksum();

        // Every visibility, tint and icon is reset on each bind because a recycled row still
        // carries the previous record's state.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.VISIBLE);
        holder.sizeText.setVisibility(View.VISIBLE);
        holder.statusIcon.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.avatarCircle.setColorFilter(ContextCompat.getColor(activity, R.color.green_300));
        holder.avatarIcon.setColorFilter(ContextCompat.getColor(activity, R.color.white));

        // A checked row shows a check mark in place of its report icon, so selection stays visible
        // after scrolling.
        if (listView.isItemChecked(position)) {
            holder.avatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
        } else {
            holder.avatarIcon.setImageResource(getReportIcon(record));
        }

        // Swipe and avatar clicks start disabled and are enabled only once saving has finished. A
        // disabled icon does not run its click listener even if a recycled row still has one
        // attached.
        holder.swipeLayout.setSwipeEnabled(false);
        holder.avatarIcon.setEnabled(false);
        if (!SavingMonitor.getInstance().isStillSaving(record.getChecksum())) {
            holder.swipeLayout.setSwipeEnabled(true);
            holder.avatarIcon.setEnabled(true);
            holder.avatarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, with the callback set and the row unchecked, the first tap
                    // starts the action mode and checks the row. A second tap unchecks it. With no
                    // callback, the tap always unchecks.
                    if (contextMenuShown == false) {
                        actionMode = ((AppCompatActivity) activity).startSupportActionMode(contextMenuCallback);
                        contextMenuShown = true;
                    }
                    if (contextMenuCallback != null && !listView.isItemChecked(position)) {
                        listView.setItemChecked(position, true);
                    } else {
                        listView.setItemChecked(position, false);
                    }
                    // Invalidating makes the action mode rebuild its menu for the new selection.
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                }
            });
        }
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is looked up again at tap time, so the listener may receive null if
                // the list has shrunk since binding.
                listener.onSwipeDeleteReportFile(getItem(position));
            }
        });

        // The checksum is used as a file path here; a missing file gives a size of 0.
        long totalBytes = getFileLength(checksum);

        holder.titleView.setText(getReportTitle(record));

        if (SavingMonitor.getInstance().isStillSaving(checksum)) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_processing_24dp);
            holder.sizeText.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            SavingMonitor.SavingSnapshot snapshot = SavingMonitor.getInstance().getSavingSnapshot(checksum);
            int bytesSaved = 0;
            long bytesToSave = 0;
            if (snapshot != null) {
                bytesSaved = snapshot.savedBytes.get();
                bytesToSave = snapshot.totalBytes.get();
            }
            // Without a known total the bar turns indeterminate and shows the waiting text.
            // Otherwise, for example, 512 of 2048 bytes gives 25.0 and the text "25.0%
            // (512B/2KB)".
            if (bytesToSave > 0) {
                holder.progressBar.setIndeterminate(false);
                float progress = (float) bytesSaved / (float) bytesToSave * 100;
                holder.statusText.setText(formatProgress(progress, bytesSaved, bytesToSave));
                holder.progressBar.setProgress((int) progress);
            }
            else {
                holder.progressBar.setIndeterminate(true);
                holder.statusText.setText(R.string.DEVICE_STATUS_WAITING);
            }
        }
        else {
            // No queue entry means the file was never queued, so only its date and size are shown.
            ConnectionSettings connection = QueueDataStore.getInstance(AppState.appContext).loadQueueData(checksum);
            if(connection == null) {
                holder.statusText.setText(getReportDateTime(record));
                holder.sizeText.setText(formatSize(totalBytes));
            }
            else {
                holder.statusIcon.setVisibility(View.VISIBLE);
                // The upload state is read from the timeout field, using codes 30 to 33 as marked.
                // Any other value keeps the reset defaults, with the status icon visible.
                switch (connection.getTimeoutSeconds()) {
                    case 32: // sent
                        holder.statusIcon.setImageResource(R.drawable.ic_cloud_done_24dp);
                        holder.statusText.setText(getReportDateTime(record));
                        holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(formatSize(totalBytes));
                        break;

                    case 33: // sending
                        int bytesSent = SendingMonitor.getInstance().getBytesSent(checksum);
                        // Clamping keeps progress at or below 100. For example, 1536 bytes
                        // reported against a 1024-byte file is shown as 1024, giving 100.0%. A
                        // zero-length file gives 0 progress, not a division by zero.
                        if (bytesSent > totalBytes) {
                            bytesSent = (int)totalBytes;
                        }
                        float progress = totalBytes > 0 ? (float) bytesSent / (float) totalBytes * 100 : 0;
                        holder.statusIcon.setImageResource(R.drawable.ic_cloud_upload_24dp);
                        holder.sizeText.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setIndeterminate(false);
                        holder.statusText.setText(formatProgress(progress, bytesSent, totalBytes));
                        holder.progressBar.setProgress((int) progress);
                        break;

                    case 30: // waiting
                        holder.statusIcon.setImageResource(R.drawable.ic_wait_24dp);
                        holder.statusText.setText(R.string.DEVICE_STATUS_WAITING);
                        holder.sizeText.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setIndeterminate(true);
                        break;

                    case 31: // error
                        holder.statusIcon.setImageResource(R.drawable.ic_error_24dp);
                        holder.statusText.setText(getReportDateTime(record));
                        holder.sizeText.setVisibility(View.VISIBLE);
                        holder.sizeText.setText(formatSize(totalBytes));
                        break;
                }
            }
        }

        return rowView;
    }

    public String getReportTitle(FileRecord file) {
        String reportTitle = "";
        // Type 407 uses its stored path as the title. Any type not listed below returns an empty
        // string.
        if (file.getFileType() == 407) {    // custom image reports keep their own name
            return file.getPath();
        }
        switch (file.getFileType()) // Use string resources as report name
        {
            case 1:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_STATUS_PAGE);
                break;
            case 2:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_SERVICE_STATUS_PAGE);
                break;
            case 4:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_NETWORK_STATUS_PAGE);
                break;
            case 32:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_EVENT_LOG);
                break;
            case 64:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_USB_LOG);
                break;
            case 16:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_APPLICATION_STATUS_PAGE);
                break;
            case 128:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_FAX_REPORT);
                break;
            case 8:
                reportTitle = activity.getResources().getString(R.string.SNAPSHOT_SETTINGS_MAINTENANCE_REPORT);
                break;
        }
        return reportTitle;
    }

    private String getReportDateTime(FileRecord file) {
        // Both parts are derived from the record's description and joined with one space.
        String dateTime = DeviceInfo.formatDate(file.getDescription(), activity) + " ";
        dateTime += DeviceInfo.formatTime(file.getDescription(), activity);
        return dateTime;
    }

    @SuppressLint("DefaultLocale")
    private String formatProgress(float progressPercentage, long bytesSent, long totalBytes) {
        // The percentage gets one decimal in the default locale. Both byte counts go through
        // formatSize, giving for example "50.0% (1KB/2KB)".
        String progressText = String.format("%.1f", progressPercentage) + "% (" + formatSize(bytesSent) + "/" + formatSize(totalBytes) + ")";
        return progressText;
    }

    @SuppressLint("DefaultLocale")
    private String formatSize(long size) {
        String hreadableSize = "0B";
        // Zero or negative sizes stay "0B". Otherwise the first, and so largest, unit not above
        // the size is used, with up to two decimals. For example, 1536 gives 1.5KB and 1572864
        // gives 1.5MB.
        if (size > 0) {
            long[] bytes = {1073741824, 1048576, 1024, 1};
            String[] unitStrings = {"GB", "MB", "KB", "B"};

            for (int i=0; i<bytes.length; i++) {
                if (size >= bytes[i])   {
                    float readableSize = (float) size / (float)(bytes[i]);
                    hreadableSize = String.format("%s%s", new DecimalFormat("#.##").format(readableSize), unitStrings[i]);
                    break;
                }
            }
        }
        return hreadableSize;
    }

    private long getFileLength(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    public void setContextMenuCallback(ActionMode.Callback callback) {
        contextMenuCallback = callback;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setShownContextMenu(boolean isShow) {
        contextMenuShown = isShow;
    }

    public boolean getIsContextMenuShown() {
        return contextMenuShown;
    }

    public interface OnSwipeDeleteReportFileListener {
        void onSwipeDeleteReportFile(FileRecord file);
    }

    public int getReportIcon(FileRecord file) {
        // Types without a listed case return 0, which is then passed to setImageResource as the
        // icon.
        int iconResource = 0;
        switch (file.getFileType()) {
            case 407:
                iconResource = R.drawable.ic_image_24dp;
                break;

            case 1:
            case 2:
            case 8:
            case 32:
                iconResource = R.drawable.ic_snapshot_text_24dp;
                break;

            case 4:
            case 16:
                iconResource = R.drawable.ic_snapshot_text_24dp;
                break;

            case 64:
            case 128:
                iconResource = R.drawable.ic_file_24dp;
                break;
        }
        return iconResource;
    }
}
