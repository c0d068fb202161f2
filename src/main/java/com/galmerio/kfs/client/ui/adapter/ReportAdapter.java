/*
 * Backs a list view with one row per ReportItem, showing its name, a label built from its target,
 * its generated time and a priority icon. getView reuses a recycled row through the
 * ReportViewHolder kept as its tag, then fills the four views from the item, substituting defaults
 * where the name or target is missing. Display text and icons are produced by ReportHelper and
 * DeviceInfo.formatMillis, so this adapter only gathers the values and hands them over.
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
import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.List;

public class ReportAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stored as passed in; positions given to getView and getReport index straight into it.
     */
    private List<ReportItem> reports;

    public ReportAdapter(Context context, List<ReportItem> reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    public ReportItem getReport(int position) {
        return reports.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getReport(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attach set to false lets the item layout's root layout
            // attributes apply while the list view still adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_report_list_item, parent, false);

            holder = new ReportViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_report_name);
            holder.sourceText = (TextView) convertView.findViewById(R.id.tv_source);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date_time);
            holder.flagIcon = (ImageView) convertView.findViewById(R.id.iv_notification_flag_icon);
            convertView.setTag(holder);
        } else {
            holder = (ReportViewHolder) convertView.getTag();
        }

        ReportItem item = reports.get(position);
        // A null entry skips binding entirely, so a recycled row keeps showing the previous
        // report's texts and icon.
        if (item != null) {
        	ReportItem.ReportTarget target = item.getTarget();
            
        	// A null name becomes the empty string, so the name view is cleared instead of keeping
        	// an older row's text.
        	String reportName = "";
            if (item.getReportName() != null) {
            	reportName = item.getReportName();
            }
            // A null target is passed to the label helper as count 0 and type 0, so the source
            // text is still set on every bind.
            int targetCount = 0;
            int targetType = 0;
            if (target != null) {
            	targetCount = target.getTargetCount();
            	targetType = target.getTargetType();
            }

            holder.nameText.setText(reportName);
            holder.sourceText.setText(ReportHelper.getReportTargetLabel(targetCount, targetType, context));
            // The generated time is turned into text by DeviceInfo.formatMillis.
            holder.dateText.setText(DeviceInfo.formatMillis(item.getGeneratedTime()));
            // The priority flag is mapped to a drawable resource id by ReportHelper.
            holder.flagIcon.setImageResource(ReportHelper.getReportPriorityIcon(item.getPriorityFlag()));
        }

        return convertView;
    }

    static class ReportViewHolder {
        TextView nameText;
        TextView sourceText;
        TextView dateText;
        ImageView flagIcon;
    }
}
