package com.galmerio.kfs.client.ui.components;

import com.galmerio.kfs.client.model.TaskCreateRequest;

/**
 * Callbacks of the snapshot-task wizard steps, including a shared selection-mode flag.
 */
public interface ItemActionListener {
    void updateSnapshotSettings(final TaskCreateRequest task);
    void updateTaskDetails(final TaskCreateRequest task);
    void updateSchedule(final TaskCreateRequest task);
    boolean isSelectionMode();
    void setSelectionMode(boolean selectionMode);
}
