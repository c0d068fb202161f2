/*
 * Binds a list of device options into a RecyclerView, one text row per option. Each label is the
 * option name localized through DeviceOptionLabels, with the absolute name added in parentheses
 * when it differs from the option name.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.labels.DeviceOptionLabels;
import com.galmerio.kfs.client.model.DeviceDetail;

import java.util.List;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    private List<DeviceDetail.DeviceOption> options;
    private final Context context;

    /**
     * Constructor for the options adapter
     * @param options list of device options
     * @param context context for this adapter
     */
    public OptionsAdapter(List<DeviceDetail.DeviceOption> options, Context context) {
        this.options = options;
        this.context = context;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent's context and not attached, because the RecyclerView adds the
        // view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.client_layout_device_options, viewGroup, false);
        return new OptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder optionViewHolder, int i) {
        // Example: option name "A" with absolute name "A" gives only the localized label of "A",
        // while absolute name "B" gives that label followed by " (B)"; the names are compared with
        // equals, so case matters.
        DeviceDetail.DeviceOption option = options.get(i);

        // Show absolute name in addition to option name where it differs
        String label = option.getOptionName().equals(option.getAbsoluteName()) ?
                DeviceOptionLabels.getLocalizedLabel(context, option.getOptionName()) :
                DeviceOptionLabels.getLocalizedLabel(context, option.getOptionName()) + " (" + option.getAbsoluteName() + ")";

        optionViewHolder.label.setText(label);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Class that represents a ViewHolder for a device option
     */
    class OptionViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        OptionViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.option);
        }
    }
}
