/*
 * Backs a list view of SettingsHolder rows, each showing a setting's label and a checkbox that
 * mirrors the holder's own enabled state. getSelectedTypeIds gathers the codes of every holder
 * marked enabled, in list order. Separately, setEnabled switches the whole list between full and
 * half opacity and turns each row view's enabled state on or off; the change appears on rows as
 * they are next built by getView.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.SettingsHolder;

import java.util.ArrayList;
import java.util.List;

public class SnapshotSettingAdapter extends BaseAdapter {

    private Activity activity;
    private List<SettingsHolder> settings;
    /**
     * Applies to every row at once and is distinct from each SettingsHolder's own enabled state;
     * setEnabled does not notify the list, so the owner must refresh it for visible rows to
     * change.
     */
    private boolean enabled = true;

    public SnapshotSettingAdapter(Activity activity, List<SettingsHolder> settings) {
        this.activity = activity;
        this.settings = settings;
    }
    
    public void setEnabled(boolean value) {
    	enabled = value;
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    public SettingsHolder getSetting(int position) {
        return settings.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSetting(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position reports as enabled whatever the adapter's enabled flag, so the list still
     * treats all rows as clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Walks the holders in list order and keeps the code of each one marked enabled; an empty
     * settings list or none enabled gives an empty list.
     */
    public List<Integer> getSelectedTypeIds() {
    	List<Integer> results = new ArrayList<Integer>();
    	for (SettingsHolder holder : settings) {
    		if (holder.isEnabled()) {
    			results.add(Integer.valueOf(holder.getSettings().getCode()));
    		}
    	}
    	return results;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SnapshotSettingViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.client_layout_snapshot_setting_item, null);

            holder = new SnapshotSettingViewHolder();
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.cb_snapshot_type);
            holder.label = (TextView) convertView.findViewById(R.id.tv_snapshot_type_label);
            convertView.setTag(holder);
        } else {
            holder = (SnapshotSettingViewHolder) convertView.getTag();
        }

        SettingsHolder item = getSetting(position);
        // A null entry skips binding, so a recycled row keeps the previous label and check state.
        if (item != null) {
            holder.label.setText(item.getSettings().getStringResId());
            holder.checkBox.setChecked(item.isEnabled());
        }
        
        // Rows drawn while disabled use half opacity and are also disabled as views.
        convertView.setAlpha(enabled ? 1.0f : 0.5f);
        convertView.setEnabled(enabled);
        
        return convertView;
    }

    static class SnapshotSettingViewHolder {
        AppCompatCheckBox checkBox;
        TextView label;
    }
}
