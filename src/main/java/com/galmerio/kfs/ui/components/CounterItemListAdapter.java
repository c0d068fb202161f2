/*
 * Shows a map of FieldSpec entries as list rows: required fields become disabled header rows and
 * the rest become item rows with a label, a total and two optional counts. The constructor
 * snapshots the map's entries into a list so that a position indexes an entry. getItemViewType and
 * getView both branch on isRequired, so a row's layout and the holder fields it fills always
 * agree.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.FieldSpec;

import java.util.ArrayList;
import java.util.Map;

public class CounterItemListAdapter extends BaseAdapter {
	
	/**
	 * Holds the child views found at inflation and is stored as the row's tag. Header rows fill
	 * only headerLabel; item rows fill the other six fields.
	 */
	static class ViewHolder {
		TextView headerLabel;
		TextView labelView;
		TextView totalView;
		TextView bwCountView;
		TextView cymkCountView;
		ImageView bwIcon;
		ImageView cymkIcon;
	}
	
	private final int TYPE_HEADER = 0;
	private final int TYPE_ITEM = 1;
	private final int TYPE_RESERVED = 2;
	
	private Map<String, FieldSpec> items;
	@SuppressWarnings("rawtypes")
	private ArrayList entries;
	private Context context;
	
	@SuppressWarnings("unchecked")
	public CounterItemListAdapter(Context context, Map<String, FieldSpec> data) {
		this.context = context;
		this.items = data;
		// Entries are copied once, in the map's iteration order, and every position-based lookup
		// reads this copy.
		entries = new ArrayList<Map.Entry<String,FieldSpec>>();
		entries.addAll(data.entrySet());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map.Entry<String, FieldSpec> getItem(int position) {
		return (Map.Entry<String, FieldSpec>) entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// One type each for TYPE_HEADER and TYPE_ITEM, so ListView only passes back a recycled
		// convertView of the same type, and its tagged holder has the fields this row needs.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (getItem(position).getValue().isRequired()) {
			return TYPE_HEADER;
		} else {
			return TYPE_ITEM;
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Required entries are header rows and cannot be clicked or selected.
		return !getItem(position).getValue().isRequired();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		FieldSpec field = getItem(position).getValue();
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_HEADER:
				convertView = inflater.inflate(R.layout.layout_counter_header, null);
				holder.headerLabel = (TextView) convertView.findViewById(R.id.tv_counter_header);
				break;
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.layout_counter_item, null);
				holder.labelView = (TextView) convertView.findViewById(R.id.tv_label);
				holder.totalView = (TextView) convertView.findViewById(R.id.tv_total);
				holder.bwCountView = (TextView) convertView.findViewById(R.id.tv_bw);
				holder.cymkCountView = (TextView) convertView.findViewById(R.id.tv_cymk);
				holder.bwIcon = (ImageView) convertView.findViewById(R.id.iv_bw);
				holder.cymkIcon = (ImageView) convertView.findViewById(R.id.iv_cymk);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (field.isRequired()) {
			holder.headerLabel.setText(field.getFieldName());
		} else {
			holder.labelView.setText(field.getFieldName());
			// Total shows getDecimals, the bw count shows getMinValue and the cymk count shows
			// getMaxValue.
			holder.totalView.setText(String.valueOf(field.getDecimals()));
			holder.bwCountView.setText(String.valueOf(field.getMinValue()));
			holder.cymkCountView.setText(String.valueOf(field.getMaxValue()));
			// Each icon and count pair is hidden when its value is -1 or the field is not visible,
			// and shown otherwise. Both states are set because a recycled row may still be
			// INVISIBLE from an earlier field. For example, min 5, max -1 and visible shows the bw
			// pair and hides the cymk pair.
			if (field.getMaxValue() == -1 || !field.isVisible()) {
				holder.cymkIcon.setVisibility(View.INVISIBLE);
				holder.cymkCountView.setVisibility(View.INVISIBLE);
			}
			if (field.getMinValue() == -1 || !field.isVisible()) {
				holder.bwIcon.setVisibility(View.INVISIBLE);
				holder.bwCountView.setVisibility(View.INVISIBLE);
			}
			if (field.getMaxValue() != -1 && field.isVisible()) {
				holder.cymkIcon.setVisibility(View.VISIBLE);
				holder.cymkCountView.setVisibility(View.VISIBLE);
			}
			if (field.getMinValue() != -1 && field.isVisible()) {
				holder.bwIcon.setVisibility(View.VISIBLE);
				holder.bwCountView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

}
