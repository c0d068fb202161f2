/*
 * Shows a flat list of group nodes, one row per node, reusing recycled row views through a holder
 * kept in each view's tag. Each row shows the node's label, a circle tint and an icon chosen by
 * GroupPrefs from node values, and an access icon with a border that are visible only while the
 * node reports expanded. All rows are enabled.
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
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupNode;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    // Variables
    private Context context;
    private List<GroupNode> groups;

    // Getters
    public GroupNode getGroup(int position) {
        return groups.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Constructor
    public GroupListAdapter(Context context, List<GroupNode> groups) {

        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    // Helpers
    public int toVisibility(boolean state){
        // Maps true to VISIBLE and false to GONE, so a hidden icon takes no layout space.
        return state ? View.VISIBLE : View.GONE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Every row stays enabled regardless of position, consistent with areAllItemsEnabled returning
     * true.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder is created with the view on first inflation and read back from the tag when
        // the list hands in a recycled view.
        final GroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.client_layout_group_list_item, null);
            holder = new GroupViewHolder();
            holder.circle = convertView.findViewById(R.id.iv_group_circle);
            holder.icon = convertView.findViewById(R.id.iv_group_icon);
            holder.accessIcon = convertView.findViewById(R.id.iv_group_access_icon);
            holder.accessBorder = convertView.findViewById(R.id.iv_group_access_icon_border);
            holder.name = convertView.findViewById(R.id.tv_group_name);
            holder.deviceCount = convertView.findViewById(R.id.tv_group_device_count);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        GroupNode group = groups.get(position);

        // Set values
        holder.name.setText(group.getLabel());
        holder.circle.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, GroupPrefs.getGroupTypeColor(group.getSortOrder())));
        holder.icon.setImageResource(GroupPrefs.getGroupIcon(group.getPosition()));
        // The access icon and its border both follow the expanded flag, so they appear and
        // disappear together.
        holder.accessIcon.setVisibility(toVisibility(group.isExpanded()));
        holder.accessBorder.setVisibility(toVisibility(group.isExpanded()));

        holder.deviceCount.setText(String.valueOf(group.getParentId()));
        return convertView;
    }

    static class GroupViewHolder {
        ImageView circle, icon, accessIcon, accessBorder;
        TextView name, deviceCount;
    }
}
