/*
 * Opens Intents, shows GroupNode lists, and receives an Android Menu together with one MenuItem.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.GroupNode;

public interface MenuHostView {

    void openIntent(android.content.Intent intent);

    void onMenuItemPrepared(android.view.Menu menu, android.view.MenuItem item);

    void showItems(java.util.List<GroupNode> items);
}
