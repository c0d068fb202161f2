/*
 * Feeds a RecyclerView with one row per DeviceInfo2, showing the model name and the serial number
 * after a localised label. The Context needed for that label is taken from the parent in
 * onCreateViewHolder and reused by onBindViewHolder, which relies on RecyclerView creating a
 * holder before binding one.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.List;

/**
 * Recycler adapter that shows a model name and a labelled serial number for each DeviceInfo2.
 */
public class SnapshotDeviceAdapter extends RecyclerView.Adapter<SnapshotDeviceAdapter.SnapshotDeviceViewHolder> {

	private List<DeviceInfo2> devices;
	/**
	 * Only set in onCreateViewHolder; the constructor takes no context.
	 */
	private Context context;

	public SnapshotDeviceAdapter(List<DeviceInfo2> devices) {
		this.devices = devices;
	}

	@Override 
	public SnapshotDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_layout_retrieve_snapshot_device_item, parent, false);
		// Captured here because the constructor has no context and binding needs one to read the
		// label string.
		context = parent.getContext();
		return new SnapshotDeviceViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SnapshotDeviceViewHolder holder, int position) {
		DeviceInfo2 device = devices.get(position);

		// A null device skips binding, so a reused holder keeps its previous model and serial
		// text.
		if (device != null) {
			holder.modelText.setText(device.getModelName());
			// The label string, a colon, a space and the serial number are joined into one text,
			// so a serial of A1 ends as the label followed by ": A1".
			String serial = context.getString(R.string.DEVICE_INFO_SERIAL_LABEL) + ": " + device.getSerialNumber();
			holder.serialText.setText(serial);
		}
	}
	
	@Override
	public int getItemCount() {
		return devices.size();
	}


	class SnapshotDeviceViewHolder extends RecyclerView.ViewHolder {

		TextView modelText;
		TextView serialText;

		SnapshotDeviceViewHolder(View itemView) {
			super(itemView);
			modelText = (TextView)itemView.findViewById(R.id.tv_device_model);
			serialText = (TextView)itemView.findViewById(R.id.tv_device_serial);
		}
	}


}
