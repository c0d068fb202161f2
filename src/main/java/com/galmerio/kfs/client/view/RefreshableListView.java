/*
 * Hands a SessionData list to a view and has a no-argument refresh callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SessionData;

import java.util.List;

public interface RefreshableListView {

    void showEntries(List<SessionData> entries);

    void onRefresh();
}
