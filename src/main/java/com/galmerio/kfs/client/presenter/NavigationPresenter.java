/*
 * Routes the navigation drawer and the app's first screen through FragmentHostView.
 * onNavigationItemSelected swaps in a new fragment only when the chosen item differs from the
 * current one, and hands logout and about to the view. openInitialScreen picks login, splash or
 * the drawer menu from stored preferences. toggleDrawer either closes the open drawer or
 * refreshes.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.SplashScreenActivity;
import com.galmerio.kfs.client.ui.device.DeviceListFragment;
import com.galmerio.kfs.client.ui.device.GroupListFragment;
import com.galmerio.kfs.client.ui.device.NotificationListFragment;
import com.galmerio.kfs.client.ui.device.ProfileFragment;
import com.galmerio.kfs.client.ui.device.ReportListFragment;
import com.galmerio.kfs.client.ui.device.TaskListHost;
import com.galmerio.kfs.client.view.FragmentHostView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.HashSet;

public class NavigationPresenter {
    private FragmentHostView view;
    private Context context;

    public NavigationPresenter(FragmentHostView object, Context context) {
        this.view = object;
        this.context = context;
    }

    /**
     * id is the item currently shown, so selecting it again does nothing and the open fragment is
     * not rebuilt. Each fragment item creates a new instance and passes its menu id to the view,
     * and unknown ids are ignored.
     */
    public void onNavigationItemSelected(MenuItem menuItem, int id) {
        int newId = menuItem.getItemId();
        if (id != newId) {
            switch (newId) {
                case R.id.nav_devices:
                    view.showFragment(new DeviceListFragment(), newId);
                    break;
                case R.id.nav_list_reports:
                    view.showFragment(new ReportListFragment(), newId);
                    break;
                case R.id.nav_groups:
                    view.showFragment(new GroupListFragment(), newId);
                    break;
                case R.id.nav_profile:
                    view.showFragment(new ProfileFragment(), newId);
                    break;
                case R.id.nav_notifications:
                    view.showFragment(new NotificationListFragment(), newId);
                    break;
                case R.id.nav_task_status:
                    view.showFragment(new TaskListHost(), newId);
                    break;
                case R.id.nav_logout:
                    view.onLogoutSelected();
                    break;
                case R.id.nav_about:
                    // The about item is handled through the view's showAboutScreen callback.
                    view.showAboutScreen();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null runnable is skipped, but the handler itself must be non-null.
     */
    public void postRunnable(Handler mHandler, Runnable runnable) {
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * The checks run in a fixed order. A missing user, an empty cookie set or a set
     * PreferenceReset flag opens LoginActivity first. Only a logged-in state with the first-boot
     * flag opens the splash screen. Otherwise the drawer menu is set up if the layout exists, and
     * a null layout is only logged. kfsUser and the cookie set must be non-null.
     */
    public void openInitialScreen(DrawerLayout mDrawerLayout) {
        String kfsUser = AppPreferences.getKfsUser(context);
        HashSet<String> cookies = AppPreferences.getKfsCookies(context);
        // LoginPresenter sets this flag to true after a login with a temporary password and to
        // false after a normal login.
        boolean tempFlag = PreferenceReset.isFlagSet(context);
        boolean isFirstBoot = AppPreferences.isFirstBoot(context);
        if (kfsUser.isEmpty() || cookies.isEmpty() || tempFlag) {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            view.openIntent(loginIntent);
        } else {
            if (isFirstBoot) {
                Intent splashScreenIntent = new Intent(context, SplashScreenActivity.class);
                view.openIntent(splashScreenIntent);
            } else {
                if (mDrawerLayout != null) {
                    view.setupNavigationMenu();
                } else {
                    AccessLogger.getInstance().logDevice("Navigation drawer is null", "ERROR: ");
                }
            }
        }
    }

    /**
     * If the start drawer is open the view's closeNavigationDrawer runs, otherwise onRefresh runs. A null layout
     * does nothing.
     */
    public void toggleDrawer(DrawerLayout mDrawerLayout) {
        if (mDrawerLayout != null) {
            // 8388611 is Gravity.START
            if (mDrawerLayout.isDrawerOpen(8388611)) {
                view.closeNavigationDrawer();
            } else {
                view.onRefresh();
            }
        }
    }

}
