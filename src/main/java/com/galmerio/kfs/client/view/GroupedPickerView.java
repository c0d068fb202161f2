/*
 * Shows DeviceInfo2 items grouped under String keys, either with or without an explicit key order.
 * It also shows plain name lists, messages and errors, has progress calls, and can launch Intents
 * directly or for a result.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.HashMap;
import java.util.List;

public interface GroupedPickerView {

    void clearList();

    void showGrouped(HashMap<String, List<DeviceInfo2>> groups);

    /**
     * HashMap iteration order is unspecified, so the extra List<String> is the only ordering this
     * signature carries.
     */
    void showGroupedWithOrder(HashMap<String, List<DeviceInfo2>> groups, List<String> order);

    void openIntent(Intent intent);

    void startForResult(Intent intent, int requestCode);

    void showNames(List<String> names);

    void showMessage(String message);

    void showError(String error);

    void showProgress();

    void dismissProgress();
}
