/*
 * Hands a list of LogEntry objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.LogEntry;

import java.util.List;

public interface SingleListHostView {

    void showItems(List<LogEntry> items);
}
