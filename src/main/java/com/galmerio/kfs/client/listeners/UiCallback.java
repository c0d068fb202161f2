package com.galmerio.kfs.client.listeners;

import com.galmerio.kfs.client.ui.components.FabClickListener;

/**
 * Purpose: Callback interface to notify the UI
 *
 */
public interface UiCallback {

    /**
     * Reports progress of a running task to the UI.
     */
    void onProgress(int progress);

    void onResult(FabClickListener fabClickListener);

}
