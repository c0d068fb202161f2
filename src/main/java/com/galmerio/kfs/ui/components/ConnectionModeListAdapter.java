/*
 * Shows a list of Credentials as radio-button rows, with the username in the type label and the
 * password in the details label. A single index, set by the caller and zero by default, decides
 * which row's radio button is checked.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.Credentials;

import java.util.List;

public class ConnectionModeListAdapter extends BaseAdapter {

    private Context context;
    private List<Credentials> items;
    private int selectedItemIndex = 0;

    public ConnectionModeListAdapter(Context context, List<Credentials> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Credentials getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }
    
    /**
     * Only stores the index; the buttons change on the next getView, so the caller has to refresh
     * the list, for example with notifyDataSetChanged.
     */
    public void setSelectedItemIndex(int selectedItemIndex){
        this.selectedItemIndex = selectedItemIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup listView) {
        ModeViewHolder holder = null;

        // Create a view holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_connection_mode_item, null);
            holder = new ModeViewHolder();
            holder.typeLabel = (TextView) convertView.findViewById(R.id.tv_type);
            holder.detailsLabel = (TextView) convertView.findViewById(R.id.tv_details);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.rb_connection_mode);
            convertView.setTag(holder);
        } else {
            holder = (ModeViewHolder) convertView.getTag();
        }
        
        holder.typeLabel.setText(getItem(position).getUsername());
        holder.detailsLabel.setText(getItem(position).getPassword());
        
        // Set on every bind because a recycled row may still carry the checked state of another
        // position; an index outside the list leaves every button unchecked.
        holder.radioButton.setChecked(selectedItemIndex == position);
        
        return convertView;
    }

    static class ModeViewHolder {
        TextView typeLabel;
        TextView detailsLabel;
        RadioButton radioButton;
    }
}
