/*
 * Backs a list view with one row per DeviceInfo2, showing its serial number, model name and a
 * status icon. getView inflates a row only when the list hands over no recycled view, caches the
 * three child views in a DeviceViewHolder kept as the view tag, and rebinds all three from the
 * item at that position on every call. Item ids are the positions themselves, so an id follows the
 * row's place in the list, not the device.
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
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.List;

public class DeviceListAdapter3 extends BaseAdapter {

    private Context context;
    /**
     * Stored as given by the constructor, so the owner's later changes to this list appear once it
     * calls notifyDataSetChanged.
     */
    private List<DeviceInfo2> devices;

    public DeviceListAdapter3(Context context, List<DeviceInfo2> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    public DeviceInfo2 getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            // No parent is passed, so the layout's root layout attributes are not turned into
            // layout params here.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_device_list_item, null);

            holder = new DeviceViewHolder();
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_device_status);
            holder.serialText = (TextView) convertView.findViewById(R.id.tv_device_serial);
            holder.modelText = (TextView) convertView.findViewById(R.id.tv_device_model);
            // The holder travels with the row view, so a recycled row skips the three findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        DeviceInfo2 device = devices.get(position);
        holder.serialText.setText(device.getSerialNumber());
        holder.modelText.setText(device.getModelName());
        // The icon is looked up by status type and set on every bind, so a recycled row never
        // keeps the previous device's status icon.
        holder.statusIcon.setImageDrawable(DeviceStatusHelper.getStatusIcon(device.getStatusType(), context));

        return convertView;
    }

    static class DeviceViewHolder {
        ImageView statusIcon;
        TextView serialText;
        TextView modelText;
    }
}
