/*
 * Shows firmware jobs as swipeable rows in a list view and filters them by options saved in
 * AppPreferences. getView reuses or inflates a row and caches its child views in a ViewHolder. It
 * then fills the row from the job: the mode or check-mark icon, the device address, a date and
 * time line, a zero-padded id, and the status and result icons. Tapping the row icon starts a
 * support action mode through the callback held here and toggles the row's checked state in the
 * MultiSelectListView. contextMenuCallback, actionMode and isContextMenuShown are shared between
 * these click handlers and the host screen through their setters. getFilter turns the saved
 * options into a device substring, an upgrade mode and a result code, then publishes the matching
 * jobs as the new task vector.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.Vector;

public class TaskListAdapter extends BaseAdapter implements Filterable {
    /**
     * Display labels that mapOperationName compares case-sensitively to turn a saved operation
     * filter into an UpgradeMode name.
     */
    public static final String MAINTENANCE_MODE = "Maintenance mode";
    public static final String FW_UPGRADE = "Firmware upgrade";

    private Activity context;
    private MultiSelectListView listView;
    private Vector<FirmwareJob> tasks;
    private OnSwipeDeleteTaskListener swipeDeleteListener;
    private ActionMode.Callback contextMenuCallback;
    private ActionMode actionMode;
    private final int viewTypeCount = 4;
    /**
     * Set by the first icon tap that starts the action mode, so later taps reuse that mode instead
     * of starting another; the host clears it through setShownContextMenu.
     */
    public boolean isContextMenuShown;

    /**
     * The adapter starts with an empty vector and shows no rows until setTasks supplies jobs and
     * the list is notified.
     */
    public TaskListAdapter(Activity context, MultiSelectListView listView, OnSwipeDeleteTaskListener swipeDeleteListener) {
        this.context = context;
        this.listView = listView;
        tasks = new Vector<>();
        this.swipeDeleteListener = swipeDeleteListener;
        notifyDataSetChanged();
    }

    public Vector<FirmwareJob> getTasks() {
        return this.tasks;
    }

    /**
     * This swaps the backing vector without notifying the list, so rows only redraw after
     * notifyDataSetChanged, as publishResults does.
     */
    public void setTasks(Vector<FirmwareJob> tasks) {
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public FirmwareJob getItem(int i) {
        return tasks.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so it is not tied to a particular job when the vector
        // changes.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Child views are looked up only on a fresh inflate; recycled rows reuse the holder in
        // their tag, so every field below is set again on each bind.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_task_item, null);
            holder = new ViewHolder();
            holder.statusIcon = (ImageView) view.findViewById(R.id.taskStatusIcon);
            holder.nameView = (TextView) view.findViewById(R.id.taskName);
            holder.iconView = (ImageView) view.findViewById(R.id.taskIcon);
            holder.statusView = (TextView) view.findViewById(R.id.taskStatus);
            holder.resultIcon = (ImageView) view.findViewById(R.id.taskResultSendingStatusIcon);
            holder.idView = (TextView) view.findViewById(R.id.taskID);
            holder.deleteContainer = (RelativeLayout) view.findViewById(R.id.deleteContainer);
            holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final FirmwareJob task = getItem(i);

        if (task == null)
            return view;

        int drawableIcon = getTaskDrawableIcon(task.getUpgradeMode());

        // The check mark replaces the mode icon while the row is checked, so the icon follows the
        // selection each time the row is rebound.
        if (listView.isItemChecked(i))
            holder.iconView.setImageResource(R.drawable.ic_check_white_24dp);
        else
            holder.iconView.setImageResource(drawableIcon);

        holder.iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

               // Remote upgrade jobs can't be selected, so tapping their icon neither starts the
               // action mode nor toggles the check.
               if (task.getUpgradeMode().equals(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE))
                   return;

                // The first tap starts the action mode and passes it to TaskTabFragment, so the
                // fragment and this adapter hold the same mode.
                if (!isContextMenuShown) {
                    actionMode = ((AppCompatActivity) context).startSupportActionMode(contextMenuCallback);
                    TaskTabFragment.setContextMenu(actionMode);
                    isContextMenuShown = true;
                }

                // This toggles the row: an unchecked row becomes checked, and a checked row
                // becomes unchecked; with no callback set, the row is always unchecked.
                if (contextMenuCallback != null && !listView.isItemChecked(i))
                    listView.setItemChecked(i, true);
                else
                    listView.setItemChecked(i, false);

                // Invalidating makes the action mode rebuild its menu for the new selection.
                if (actionMode != null)
                    actionMode.invalidate();
            }
        });

        // Recycled views must have swiping re-enabled for non-remote tasks
        if (task.getUpgradeMode().equals(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE))
            holder.swipeLayout.setSwipeEnabled(false);
        else
            holder.swipeLayout.setSwipeEnabled(true);

        // The job is fetched with getItem(i) when the tap happens, so it is whatever sits at this
        // position at that moment.
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (swipeDeleteListener != null)
                    swipeDeleteListener.onSwipeDeleteTask(getItem(i));
            }
        });

        holder.nameView.setText(task.getDeviceAddress());
        holder.statusView.setText(getTaskDescription(task));

        // Remote jobs have their id hidden with GONE; other jobs set the view visible again,
        // because the row may have been recycled from a remote job.
        if (task.getUpgradeMode() == FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE)
            holder.idView.setVisibility(View.GONE);
        else {
            holder.idView.setVisibility(View.VISIBLE);
            // For example, a menu id of "42" is shown as "0042".
            holder.idView.setText(fixedLengthString(task.getMenuId(), 4));
        }

        int iconRef = getStatusIcon(task.getStatusCode());

        // A value of 0 means no icon. INVISIBLE keeps the icon's space, so the row layout does not
        // shift.
        if (iconRef == 0)
            holder.statusIcon.setVisibility(View.INVISIBLE);
        else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(iconRef);
        }

        // The result icon follows the same rule: 0 hides it and keeps its space.
        iconRef = getResultIcon(task);

        if (iconRef == 0)
            holder.resultIcon.setVisibility(View.INVISIBLE);
        else {
            holder.resultIcon.setVisibility(View.VISIBLE);
            holder.resultIcon.setImageResource(iconRef);
        }

        return view;
    }

    /**
     * Any mode other than MAINTENANCE_MODE, including NONE and REMOTE_FW_UPGRADE, gets the
     * firmware upgrade icon.
     */
    public int getTaskDrawableIcon(FirmwareJob.UpgradeMode upgradeMode) {
        return upgradeMode.equals(FirmwareJob.UpgradeMode.MAINTENANCE_MODE) ? R.drawable.ic_maintenance_mode_24dp
                : R.drawable.ic_fw_upgrade_24dp;
    }

    /**
     * Builds "date time" from DeviceInfo formatters, taking the date and time sources that match
     * the job's status code.
     */
    private String getTaskDescription(FirmwareJob task) {
        String desc = new String();

        // Finished tasks (803, 804) show their end date and time, others their start
        switch (task.getStatusCode()) {
            case 803:
            case 804:
                desc += DeviceInfo.formatDate(task.getResultMessage(), context);
                desc = desc + " " + DeviceInfo.formatTime(task.getEndTimeMillis(), context);
                break;

            default:
                desc += DeviceInfo.formatDate(task.getCreatedAt(), context);
                desc = desc + " " + DeviceInfo.formatTime(task.getStartTimeMillis(), context);
                break;
        }

        return desc;
    }

    /**
     * Maps a localized result label to a code: success gives 820, error gives 821, and anything
     * else gives 0, which means no result filter.
     */
    private int getStatusCode(String status) {
        int value = 0;

        if (status.equals(context.getString(R.string.TASK_STATUS_SUCCESS)))
            value = 820;
        else if (status.equals(context.getString(R.string.TASK_STATUS_ERROR)))
            value = 821;

        return value;
    }

    /**
     * Unknown labels map to NONE's name and stop at the first test. For example, "Firmware
     * upgrade" maps to the FW_UPGRADE string, and valueOf then returns FW_UPGRADE.
     */
    private FirmwareJob.UpgradeMode parseOperationType(String s) {
        FirmwareJob.UpgradeMode operationType = FirmwareJob.UpgradeMode.NONE;

        String operation = mapOperationName(s);

        if (operation.equalsIgnoreCase(FirmwareJob.UpgradeMode.NONE.name()))
            operationType = FirmwareJob.UpgradeMode.NONE;
        else if (FirmwareJob.UpgradeMode.FW_UPGRADE == FirmwareJob.UpgradeMode.valueOf(operation))
            operationType = FirmwareJob.UpgradeMode.FW_UPGRADE;
        else if (FirmwareJob.UpgradeMode.MAINTENANCE_MODE == FirmwareJob.UpgradeMode.valueOf(operation))
            operationType = FirmwareJob.UpgradeMode.MAINTENANCE_MODE;

        return operationType;
    }

    private String mapOperationName(String operationName) {
        String operation = FirmwareJob.UpgradeMode.NONE.toString();

        if (operationName.equals(FW_UPGRADE))
            operation = FirmwareJob.UpgradeMode.FW_UPGRADE.toString();
        else if (operationName.equals(MAINTENANCE_MODE))
            operation = FirmwareJob.UpgradeMode.MAINTENANCE_MODE.toString();

        return operation;
    }

    /**
     * Result states other than the three listed keep 0, which getView treats as no icon.
     */
    private int getResultIcon(FirmwareJob task) {
        int iconRef = 0;

        switch (task.getResultState()) {
            case WAITING_FOR_INTERNET:
                iconRef = R.drawable.ic_wait_24dp;
                break;

            case RESULT_SENDING_FAILED:
                iconRef = R.drawable.ic_error_24dp;
                break;

            case SENDING_RESULT:
                iconRef = R.drawable.ic_cloud_upload_24dp;
                break;


        }

        return iconRef;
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

    public void setShownContextMenu(boolean isContextMenuShown) {
        this.isContextMenuShown = isContextMenuShown;
    }

    public boolean getIsContextMenuShown() {
        return this.isContextMenuShown;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();

                HashMap<String, String> filterOptions = AppPreferences.loadFilter(context);

                Vector<FirmwareJob> filteredTasks = new Vector<>();
                String targetDevice = filterOptions.get("target_device");
                FirmwareJob.UpgradeMode op = parseOperationType(filterOptions.get("operation_type"));
                int resultStatusCode = getStatusCode(filterOptions.get("result"));

                for (FirmwareJob ft : tasks) {
                    // A job is kept only if all three tests pass. Each test is skipped at its
                    // no-filter value: device "None", mode NONE, or result code 0. Device and mode
                    // are matched by substring, not equality.
                    if ((targetDevice.equals("None") || ft.getDeviceAddress().contains(targetDevice)) &&
                            (op == FirmwareJob.UpgradeMode.NONE || ft.getUpgradeMode().toString().contains(op.toString())) &&
                            (resultStatusCode == 0 || ft.getResultCode() == resultStatusCode))
                        filteredTasks.add(ft);
                }

                results.values = filteredTasks;
                results.count = filteredTasks.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filtering runs over the current tasks, and this call replaces them with the
                // matches, so a later filter starts from the already filtered list.
                setTasks((Vector<FirmwareJob>)filterResults.values);
                notifyDataSetChanged();
            }
        };

        return filter;
    }

    /**
     * Uses the same no-filter values as performFiltering. It reports true as soon as any one
     * criterion is active.
     */
    public boolean isFilterApplied() {
        boolean result = false;
        HashMap<String, String> filterOptions = AppPreferences.loadFilter(context);

        String targetDevice = filterOptions.get("target_device");
        FirmwareJob.UpgradeMode op = parseOperationType(filterOptions.get("operation_type"));
        int resultStatusCode = getStatusCode(filterOptions.get("result"));

        if (!targetDevice.equals("None") || op != FirmwareJob.UpgradeMode.NONE || resultStatusCode != 0)
            result = true;

        return result;
    }

    /**
     * Caches a row's child views in its tag so that rebinding a recycled row needs no findViewById
     * calls.
     */
    static class ViewHolder {
        ImageView statusIcon;
        TextView nameView;
        ImageView iconView;
        TextView statusView;
        ImageView resultIcon;
        RelativeLayout deleteContainer;
        TextView idView;
        SwipeLayout swipeLayout;
    }

    public static String fixedLengthString(String string, int length) {
        // The width is a minimum, so longer numbers are not cut: with length 4, "7" becomes "0007"
        // and "12345" stays "12345". parseInt throws NumberFormatException on non-numeric text.
        return String.format("%0" + length + "d", Integer.parseInt(string));
    }

    /**
     * Maps codes to icons: 801 waiting, 802 processing, 803 done, 804 error. Any other code
     * returns 0, which hides the icon.
     */
    private int getStatusIcon(int statusCode) {
        int iconRef = 0;

        switch (statusCode) {
            case 801:
                iconRef = R.drawable.ic_wait_24dp;
                break;

            case 802:
                iconRef = R.drawable.ic_processing_24dp;
                break;

            case 803:
                iconRef = R.drawable.ic_check_circle_24dp;
                break;

            case 804:
                iconRef = R.drawable.ic_error_24dp;
                break;
        }

        return iconRef;
    }

    /**
     * Interface for defining a callback to be invoked regarding whether a task
     * should be deleted or not.
     */
    public interface OnSwipeDeleteTaskListener {
        /**
         * Receives the job at the row's position when the row's delete area is tapped.
         */
        void onSwipeDeleteTask(FirmwareJob task);
    }
}
