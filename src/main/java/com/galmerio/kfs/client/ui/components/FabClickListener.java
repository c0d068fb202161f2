/*
 * A single callback with no arguments and no result, raised for one click event.
 */
package com.galmerio.kfs.client.ui.components;

public interface FabClickListener {
    void onFabClick();
}
