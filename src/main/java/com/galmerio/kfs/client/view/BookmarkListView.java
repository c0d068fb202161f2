/*
 * Hands a list of SnapshotInfo objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SnapshotInfo;

import java.util.List;

public interface BookmarkListView {

    void showBookmarks(List<SnapshotInfo> snapshots);
}
