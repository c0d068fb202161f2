/*
 * Backs a list view with one row per TaskSummary, showing its name, a type label and icon, a
 * status icon and the serial number of its first device. Rows are reused through a
 * TaskStatusViewHolder kept as the view tag; each getView rebinds from the item, looking up labels
 * and icons in TaskDisplayHelper by task type and status.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.TaskDisplayHelper;
import com.galmerio.kfs.client.model.TaskSummary;

import java.util.List;

public class TaskStatusAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as passed in; entries are read by position with no null check.
     */
    private List<TaskSummary> taskStatuses;

    public TaskStatusAdapter(Context context, List<TaskSummary> taskStatuses) {
        this.taskStatuses = taskStatuses;
        this.context = context;
    }

    @Override
    public int getCount() {
        return taskStatuses.size();
    }

    public TaskSummary getTaskStatus(int position) {
        return taskStatuses.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getTaskStatus(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskStatusViewHolder holder;
        if (convertView == null) {
        	// Inflated without a parent, so root layout attributes of the item layout are not
        	// applied as layout params here.
        	convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_task_status_list_item, null);

            holder = new TaskStatusViewHolder();
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.task_status_icon);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.task_type_icon);
            holder.taskName = (TextView) convertView.findViewById(R.id.task_name);
            holder.taskNumber = (TextView) convertView.findViewById(R.id.task_number);
            holder.taskType = (TextView) convertView.findViewById(R.id.task_type);
            convertView.setTag(holder);
        } else {
            holder = (TaskStatusViewHolder) convertView.getTag();
        }

        TaskSummary item = getTaskStatus(position);

        // When the list is null or empty, a recycled row keeps its old serial number.
        if (item.getDevices() != null && !item.getDevices().isEmpty()) {
            // Only the first device in the list is shown; the entry is cast to TaskDeviceInfo, so
            // every element must be of that type.
            TaskSummary.TaskDeviceInfo deviceInfo = (TaskSummary.TaskDeviceInfo) item.getDevices().get(0);
            holder.taskNumber.setText(deviceInfo.getSerialNumber());
        }

        // The task type selects both the label here and the type icon below, so the two always
        // agree.
        holder.taskType.setText(TaskDisplayHelper.getTaskTypeLabel(item.getTaskType(), context));
        holder.taskName.setText(item.getTaskName());
        holder.typeIcon.setImageResource(TaskDisplayHelper.getTaskIcon(item.getTaskType()));
        // The status icon is chosen from the task status alone, independent of the type.
        holder.statusIcon.setImageResource(TaskDisplayHelper.getStatusIcon(item.getTaskStatus()));

        return convertView;
    }

    static class TaskStatusViewHolder {
        ImageView typeIcon;
        ImageView statusIcon;
        TextView taskName;
        TextView taskNumber;
        TextView taskType;

    }
}
