/*
 * Feeds a RecyclerView with one text row per integer setting code. Each code is turned into a
 * SnapshotSetting with fromCode when the row is bound, and the row shows that setting's string
 * resource. Holders are created from a single layout and keep the text view found once at
 * creation.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.SnapshotSetting;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

	/**
	 * Codes are stored as Integer objects, so entries can be null.
	 */
	private List<Integer> settingIds;

	public SettingsAdapter(List<Integer> settingIds) {
		this.settingIds = settingIds;
	}

	@Override 
	public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_layout_retrieve_settings_text, parent, false);
		return new SettingsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SettingsViewHolder holder, int position) {
		Integer settingId = settingIds.get(position);
		// A null code skips binding, so a reused holder keeps the text of whatever it showed
		// before.
		if (settingId != null) {
			SnapshotSetting setting = SnapshotSetting.fromCode(settingId.intValue());
			// setText with an int loads the string resource named by that id.
			holder.settingsText.setText(setting.getStringResId());
		}
	}
	
	@Override
	public int getItemCount() {
		return settingIds.size();
	}


	class SettingsViewHolder extends RecyclerView.ViewHolder {

		TextView settingsText;

		SettingsViewHolder(View itemView) {
			super(itemView);
			settingsText = (TextView)itemView.findViewById(R.id.selected_settings);
		}
	}
}
