/*
 * Feeds SnapshotInfo lists to a folder screen through a show method and an append method. It also
 * takes name and path text, a hideProgress call, and paired start and end callbacks for refresh
 * and for selection.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SnapshotInfo;

import java.util.List;

public interface FolderView {

    void hideProgress();

    void showFolderItems(List<SnapshotInfo> snapshots);

    void appendFolderItems(List<SnapshotInfo> snapshots);

    void showFolderName(String name);

    void showFolderPath(String path);

    void onRefreshStart();

    void onRefreshEnd();

    void onSelectionStart();

    void onSelectionEnd();
}
