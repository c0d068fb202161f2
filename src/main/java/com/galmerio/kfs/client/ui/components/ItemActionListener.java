package com.galmerio.kfs.client.ui.components;

import com.galmerio.kfs.client.model.TaskCreateRequest;

/**
 * Callbacks for task list items, including a shared selection-mode flag.
 */
public interface ItemActionListener {
    void onItemClick(final TaskCreateRequest task);
    void onItemDelete(final TaskCreateRequest task);
    void onItemLongClick(final TaskCreateRequest task);
    boolean isSelectionMode();
    void setSelectionMode(boolean selectionMode);
}
