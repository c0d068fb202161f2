/*
 * Renders device log entries, one row per entry, with three row styles chosen by the entry's type
 * code: system errors, events and notes. For errors and events, the category and description text
 * come from string resources found by StringResourceLookup from the entry's fields. Each lookup is
 * guarded so that a missing resource leaves a placeholder or an empty part instead of failing the
 * row. Every row also gets a life counter and a formatted date.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.labels.StringResourceLookup;
import com.galmerio.kfs.client.model2.NotificationType;
import com.galmerio.kfs.client.model.LogEntry;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.List;

public class LogListAdapter extends BaseAdapter {

    private Context context;
    private List<LogEntry> logs;

    // Getters
    public LogEntry getLog(int position){
        return logs.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getLog(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Constructor
    public LogListAdapter(Context context, List<LogEntry> logs) {

        this.context = context;
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    /**
     * Reuses the recycled row and its tag-stored holder, inflating the layout only on first use.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LogViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.client_layout_device_logs_list_item, null);
            holder = new LogViewHolder();
            holder.category = convertView.findViewById(R.id.log_category);
            holder.lifeCount = convertView.findViewById(R.id.log_life_count);
            holder.description = convertView.findViewById(R.id.log_description);
            holder.date = convertView.findViewById(R.id.log_date);
            holder.icon = convertView.findViewById(R.id.log_icon);
            holder.circle = convertView.findViewById(R.id.log_circle);

            convertView.setTag(holder);
        } else {
            holder = (LogViewHolder) convertView.getTag();
        }

        // The type code is compared against the online and offline variants of system error and
        // event, and against note.
        LogEntry log = getLog(position);

        // If system error online or offline
        if (log.getLogType() == NotificationType.SYSTEM_ERROR_ONLINE.code
                || log.getLogType() == NotificationType.SYSTEM_ERROR_OFFLINE.code){


            // Set error code (category)
            try {
                // The detail field selects an error code string; if the id names no resource,
                // getString throws NotFoundException and the category shows "-".
                int resId = StringResourceLookup.getErrorCodeId(log.getDetail());
                String errDescription = context.getString(resId);
                holder.category.setText(errDescription);
            } catch (Resources.NotFoundException nfe) {
                // Always set something
                holder.category.setText("-");
            }

            // Built in stages: the resolved alert message, then a bracketed part from the code and
            // the resolved detail text. Example: message "M", code "C7" and detail "D" give "M
            // [C7: D]"; an empty code gives "M [D]"; code "C7" with no detail text gives "M [C7]".
            String descriptionBuilder = "";

            // Set category description
            String categoryDescription = "";
            // A null description skips the lookup, and a missing resource is swallowed, so the
            // message part stays empty.
            try {
                if (log.getDescription() != null) {
                    int resId = StringResourceLookup.getAlertMessageId(log.getDescription());
                    categoryDescription = context.getString(resId);
                    descriptionBuilder = categoryDescription;
                }
            } catch (Resources.NotFoundException nfe) {
            }

            // Set detailed description
            String detailedDescription = "";
            // Uses the same guard for supplemental info; detailedDescription stays empty when the
            // info is absent or unresolved, and that decides the bracket format below.
            try {
                if (log.getSupplementalInfo() != null) {
                    int resId = StringResourceLookup.getAlertDetailId(log.getSupplementalInfo());
                    detailedDescription = context.getString(resId);
                }
            } catch (Resources.NotFoundException nfe) {
            }

            String code = log.getCode();

            // Four cases: a non-empty code with detail text, a code alone, an empty code with
            // detail text, and a null code with detail text; an empty code with no detail text
            // adds nothing.
            if (code != null) {
                if (!code.isEmpty()) {
                    if (!detailedDescription.isEmpty()) {
                        descriptionBuilder += " [" + code + ": " + detailedDescription + "]";
                    } else {
                        descriptionBuilder += " [" + code + "]";
                    }
                } else {
                    if (!detailedDescription.isEmpty()) {
                        descriptionBuilder += " [" + detailedDescription + "]";
                    }
                }
            } else {
                if (detailedDescription != null && !detailedDescription.isEmpty()) {
                    descriptionBuilder += " [" + detailedDescription + "]";
                }
            }

            // Set description
            if (descriptionBuilder.isEmpty()){
                // A row where nothing resolved still shows "-" rather than a blank.
                descriptionBuilder = "-";
            }

            holder.description.setText(descriptionBuilder);

            // Set icon
            holder.icon.setImageResource(R.drawable.ic_system_error_white_24dp);
            holder.circle.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.red_A700));

        } else if (log.getLogType() == NotificationType.EVENT_ONLINE.code
                || log.getLogType() == NotificationType.EVENT_OFFLINE.code){

            // Starts at "-" so the category shows "-" when the event code lookup fails.
            String shortDescription = "-";
            // Set event code (category)
            try {
                int resId = StringResourceLookup.getErrorCodeId(log.getDetail());
                shortDescription = context.getString(resId);
                holder.category.setText(shortDescription);
            } catch (Resources.NotFoundException nfe){
                // Always set something
                holder.category.setText(shortDescription);
            }

            String longDescription = "";
            String progressCode = "";
            String tonerSerial = "";
            // The resolved message seeds the long description; on a missing resource it stays
            // empty.
            try {
                int resId = StringResourceLookup.getAlertMessageId(log.getDescription());
                progressCode = context.getString(resId);
                longDescription = progressCode;
            } catch (Resources.NotFoundException nfe){
            }
            // For events the supplemental info is used as a toner color, paired with the toner
            // serial number.
            String tonerColor = log.getSupplementalInfo();
            tonerSerial = log.getTonerSerialNumber();

            String code = log.getCode();

            // A non-null code, even an empty one, suppresses the toner part; a non-empty code
            // appends the formatted DEVICE_LOG_CODE string. With a null code and both toner fields
            // non-null, color "Cyan" and serial "S1" give "[Cyan SN:S1]", an empty color gives
            // "[SN:S1]", and an empty color with an empty serial adds nothing.
            if (code != null) {
                if (!code.isEmpty()) {
                    longDescription += " " + context.getString(R.string.DEVICE_LOG_CODE, code);
                }
            } else {

                if (tonerColor != null && tonerSerial != null){
                    if (!tonerColor.isEmpty()) {
                        longDescription += " [" + tonerColor + " SN:" + tonerSerial + "]";
                    } else {
                        if (!tonerSerial.isEmpty()){
                            longDescription += " [SN:" + tonerSerial + "]";
                        }
                    }
                }
            }

            // Set description
            if (longDescription.isEmpty()){
                longDescription = "-";
            }

            holder.description.setText(longDescription);

            holder.icon.setImageResource(R.drawable.ic_event_white_24dp);
            holder.circle.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.orange_A700));

        } else if (log.getLogType() == NotificationType.NOTE.code){

            // Notes show their detail and description text as stored, with no resource lookup.
            holder.category.setText(log.getDetail());
            holder.description.setText(log.getDescription());

            holder.icon.setImageResource(R.drawable.ic_note_white_24dp);
            holder.circle.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.yellow_A700));
        }

        // Set life count
        long counter = log.getCounter();

        // A counter of zero or less shows as blank, which clears any value left on a recycled row.
        if (counter > 0){
            holder.lifeCount.setText(String.valueOf(counter));
        } else {
            holder.lifeCount.setText("");
        }

        long dateTime = log.getDatetime();

        // A zero datetime falls back to the start time before formatting.
        if (dateTime == 0){
            dateTime = log.getStartTime();
        }

        // Set date time
        holder.date.setText(DeviceInfo.formatMillis(dateTime));

        return convertView;
    }

    static class LogViewHolder {
        TextView category, description, date, lifeCount;
        ImageView icon, circle;
    }
}
