/*
 * Narrows a log list to entries whose rendered description or rendered entry text contains the
 * keyword, ignoring case, and shows the result on the view. Matching runs on the text
 * EventLogStore produces for each entry's notification type, not on the raw fields.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.client.model2.NotificationType;
import com.galmerio.kfs.client.display.EventLogStore;
import com.galmerio.kfs.client.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class LogFilterPresenter {
    
    private com.galmerio.kfs.client.view.SingleListHostView view;
    private Context context;
    
    public LogFilterPresenter(com.galmerio.kfs.client.view.SingleListHostView view1, Context context1) {
        view = view1;
        context = context1;
    }
    
    public void filterLogs(String keyword, List<LogEntry> items) {
        List<LogEntry> filtered = new ArrayList<LogEntry>();
        // These values hold the formatted text of the current entry. A null entry is skipped
        // and never reaches the filtered list.
        String description = "";
        String entry = "";
        // A null list leaves the view untouched, while an empty result is still shown.
        if (items != null) {
            for (LogEntry item : items) {
                if (item != null) {
                    // The log type code is mapped to a NotificationType first, because both
                    // formatters need it to build the text being searched.
                    NotificationType type = NotificationType.fromCode(item.getLogType());
                    description = EventLogStore.formatDescription(type, item.getDetail(), context);
                    entry = EventLogStore.formatEntry(type, item, context);
                } else {
                    continue;
                }
                if (description.toLowerCase().contains(keyword.toLowerCase()) ||
                        entry.toLowerCase().contains(keyword.toLowerCase())) {
                    filtered.add(item);
                }
            }
            view.showItems(filtered);
        }
    }
    
}
