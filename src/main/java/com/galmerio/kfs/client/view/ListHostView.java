/*
 * Shows a GroupNode list and can open an Android Intent. It also sets a title, shows and hides
 * progress, and has refresh and close callbacks.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

import com.galmerio.kfs.client.model.GroupNode;

import java.util.List;

public interface ListHostView {

    void openIntent(Intent intent);

    void showItems(List<GroupNode> items);

    void showTitle(String title);

    void showProgress();

    void hideProgress();

    void onRefresh();

    void onClose();
}
