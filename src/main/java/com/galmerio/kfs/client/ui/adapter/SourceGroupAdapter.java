/*
 * Backs a list view with one text row per SessionData, showing the item's token. Rows are reused
 * through a SourceGroupViewHolder kept as the view tag and the single text view is refreshed from
 * the item on every getView. Item ids are positions, and getItem hands back the SessionData at
 * that position.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.SessionData;

import java.util.List;

public class SourceGroupAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as given; getView indexes it directly by position.
     */
    private List<SessionData> groups;

    public SourceGroupAdapter(Context context, List<SessionData> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceGroupViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attach false lets the item layout's root layout attributes
            // apply while the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_source_group_list_item, parent, false);

            holder = new SourceGroupViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_source_group_name);
            convertView.setTag(holder);
        } else {
            holder = (SourceGroupViewHolder) convertView.getTag();
        }

        // Unlike the other fields of this adapter, no null check is made before the token is read.
        SessionData item = groups.get(position);
        // The token string is what the row shows as its name.
        holder.nameText.setText(item.getToken());

        return convertView;
    }

    static class SourceGroupViewHolder {
        TextView nameText;
    }
}
