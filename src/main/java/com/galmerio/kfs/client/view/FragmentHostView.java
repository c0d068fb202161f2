/*
 * Places a support-library Fragment into the container with the given int id and opens Intents. It
 * also has callbacks for the navigation menu, the drawer, refresh, the about screen and logout.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

public interface FragmentHostView {

    void openIntent(Intent intent);

    void showFragment(android.support.v4.app.Fragment fragment, int containerId);

    void setupNavigationMenu();

    void closeNavigationDrawer();

    void onRefresh();

    void showAboutScreen();

    void onLogoutSelected();
}
