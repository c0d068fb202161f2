/*
 * Narrows a device list to entries whose serial number or model name contains the keyword,
 * ignoring case, and hands the result to the view.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.ArrayList;
import java.util.List;

public class ItemFilterPresenter2 {
    
    private com.galmerio.kfs.client.view.SingleListView view;
    private Context context;
    
    public ItemFilterPresenter2(com.galmerio.kfs.client.view.SingleListView view1, Context context1) {
        view = view1;
        context = context1;
    }
    
    public void filterItems(String keyword, List<DeviceInfo2> items) {
        List<DeviceInfo2> filtered = new ArrayList<DeviceInfo2>();
        // A null list leaves the view untouched. An empty keyword keeps every item, because
        // contains("") is always true.
        if (items != null) {
            for (DeviceInfo2 item : items) {
                if (item.getSerialNumber().toLowerCase().contains(keyword.toLowerCase()) ||
                        item.getModelName().toLowerCase().contains(keyword.toLowerCase())) {
                    filtered.add(item);
                }
            }
            view.showItems(filtered);
        }
    }
    
}
