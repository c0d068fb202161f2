/*
 * Backs a list view with one row per LabelCount, showing its label as text and using its count as
 * the row's image. Rows are reused through a TaskViewHolder kept as the view tag, and both views
 * are refreshed from the item on each getView. Item ids are the positions.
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
import com.galmerio.kfs.client.model.LabelCount;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as passed in, not copied.
     */
    private List<LabelCount> tasks;

    public TaskListAdapter(Context context, List<LabelCount> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    public LabelCount getTask(int position) {
        return tasks.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so root layout attributes of the item layout are not
            // applied as layout params here.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_task_list_fragment_item, null);

            holder = new TaskViewHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.tv_label);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_task_icon);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }

        LabelCount task = getTask(position);
        // A null entry skips binding, so a recycled row keeps its previous label and icon.
        if (task != null) {
            holder.labelText.setText(task.getLabel());
            // The count value is passed as a drawable resource id, so it must name an existing
            // drawable for the icon to load.
            holder.icon.setImageResource(task.getCount());
        }

        return convertView;
    }

    static class TaskViewHolder {
        TextView labelText;
        ImageView icon;
    }
}
