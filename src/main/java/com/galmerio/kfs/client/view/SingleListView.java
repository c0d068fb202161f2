/*
 * Hands a list of DeviceInfo2 objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.List;

public interface SingleListView {

    void showItems(List<DeviceInfo2> items);
}
