/*
 * Hosts the per-device tabs behind a bottom navigation bar: details, notifications, tasks and task
 * status. onCreate reads the device id, name and online, managed and pending flags from the
 * intent, titles the toolbar with the name and trims the tab menu by the session user's role and
 * granted account codes. It then selects a tab, which runs onNavigationItemSelected. Each
 * selection builds an argument bundle from those flags and swaps the matching fragment into the
 * frame container on a posted runnable. Details-type fragments also receive floating-button clicks
 * through fabListener.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.Permission;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.ui.device.DeviceInfoFragment;
import com.galmerio.kfs.client.ui.device.MoreDetailsFragment;
import com.galmerio.kfs.client.ui.device.NotificationListFragment;
import com.galmerio.kfs.client.ui.device.TaskListFragment;
import com.galmerio.kfs.client.ui.device.TaskListHost;

/**
 *
 * Allows viewing of information about a device with navigation options for Details, Notifications, and Tasks
 *
 */

public class DeviceInformationActivity extends PermissionActivity implements BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private String deviceId = "";
    private String deviceName = "";
    /**
     * -1 matches no tab id, so the first selection always loads a fragment; afterwards it holds
     * the id of the tab on screen.
     */
    private int selectedNavItem = -1;
    private BottomNavigationView bottomNav;
    private ToolbarHelper actionBarHelper;
    private Handler handler;
    /**
     * Set only when a DeviceInfoFragment or MoreDetailsFragment is shown; null until then.
     */
    private FabClickListener fabListener;
    private boolean isOnline, isManaged, isPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.activity_device_information);

        if (hasRequiredPermissions()) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                deviceName = extras.getString("KEY_NAME");
                deviceId = extras.getString("KEY_ID");
                isOnline = extras.getBoolean("KEY_DEVICE_IS_ONLINE");
                isManaged = extras.getBoolean("KEY_DEVICE_IS_MANAGED");
                isPending = extras.getBoolean("KEY_DEVICE_IS_PENDING");
            }

            // Runs after the extras are read because the toolbar title uses deviceName. initViews
            // must run before a tab is selected, since it assigns bottomNav and registers the
            // listener.
            setupActionBar();
            initViews();

            if (savedInstanceState != null) {
                bottomNav.setSelectedItemId(savedInstanceState.getInt("KEY_BOTTOM_NAV_SELECTED_POSITION", R.id.details));
            } else {
                bottomNav.setSelectedItemId(R.id.details);
            }

            // Devices that are not managed never offer the task tab, whatever the role.
            if (!isManaged) {
                bottomNav.getMenu().removeItem(R.id.task);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupActionBar() {
        actionBarHelper = new ToolbarHelper(this);
        actionBarHelper.setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(deviceName);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void initViews() {
        bottomNav = findViewById(R.id.bottom_navigation);
        final Menu menu = bottomNav.getMenu();

        UserInfo myAccount = SessionHelper.getInstance().getSessionAccount(this);
        UserRole userRole = UserRole.CUSTOMER;
        if (myAccount != null) {
            // Without an account the role stays CUSTOMER for the task check further down, but the
            // role-based removals here are skipped.
            userRole = SessionHelper.getUserRole(myAccount.getRoleSetting());
            switch (userRole) {
                case CUSTOMER:
                case ANALYST:
                    // Customers and analysts lose both task tabs; any other role keeps them here.
                    menu.removeItem(R.id.task_status);
                    menu.removeItem(R.id.task);
                    break;
            }
        }

        // Example: if only the notification permission code is present, the notifications tab
        // stays. A customer then has details and notifications, while another role also loses the
        // task tab below but keeps task status. An empty array removes the notifications tab.
        int[] accountCodes = SessionHelper.getInstance().getAccountCodes(this);
        boolean showNotifications = false, showTasks = false;
        for (int i = 0; i < accountCodes.length; i++) {
            if (accountCodes[i] == Permission.CUSTOMER_NOTIFICATIONS.getCode()) {
                showNotifications = true;
            } else if (accountCodes[i] == Permission.SERVICE_TASKS_SNAPSHOTS.getCode()) {
                showTasks = true;
            }
        }

        if (!showNotifications) {
            menu.removeItem(R.id.notifications);
        }

        // The role test keeps this from acting again for customers and analysts, whose task tab
        // was already removed above.
        if (!showTasks && (userRole != UserRole.CUSTOMER && userRole != UserRole.ANALYST)) {
            menu.removeItem(R.id.task);
        }
        // Registered here so that the setSelectedItemId calls in onCreate reach
        // onNavigationItemSelected.
        bottomNav.setOnNavigationItemSelectedListener(this);
    }

    public void showFragment(final Fragment fragment) {
        Runnable mRunnable = new Runnable() {

            @Override
            public void run() {

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Only these two fragment types are cast to FabClickListener; other tabs keep
                // whatever listener was stored before.
                if (fragment instanceof DeviceInfoFragment || fragment instanceof MoreDetailsFragment) {
                    fabListener = (FabClickListener) fragment;
                }
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();

            }
        };
        // The transaction is posted to a handler on the calling thread's looper rather than run
        // inside the navigation callback, and each call creates a new Handler.
        handler = new Handler();
        if (mRunnable != null) {
            handler.post(mRunnable);
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Reselecting the tab already shown does nothing, so its fragment is not rebuilt; true is
        // still returned so the bar marks the item as selected.
        if (selectedNavItem != itemId) {
            showTab(itemId, createTabArgs(itemId));
        }
        return true;
    }

    private void showTab(int tabId, Bundle args) {
        switch (tabId) {
            case R.id.details:
                showFragment(DeviceInfoFragment.newInstance(args));
                break;
            case R.id.notifications:
                showFragment(NotificationListFragment.newInstance(args));
                break;
            case R.id.task:
                showFragment(TaskListFragment.newInstance(args));
                break;
            case R.id.task_status:
                showFragment(TaskListHost.newInstance(args));
                break;
        }
    }

    private Bundle createTabArgs(int selectedItem) {
        // Recording the selection here is what makes the duplicate check in
        // onNavigationItemSelected work, since createTabArgs runs before showTab.
        this.selectedNavItem = selectedItem;
        final Bundle args = new Bundle();
        args.putString("KEY_ID", this.deviceId);
        args.putString("KEY_NAME", this.deviceName);
        args.putBoolean("KEY_DEVICE_IS_ONLINE", this.isOnline);
        // Every tab is told it shows a single device, not a group.
        args.putBoolean("KEY_TASK_DETAILS_DEVICE", true);
        args.putBoolean("KEY_IS_GROUP", false);
        args.putBoolean("KEY_DEVICE_IS_PENDING", this.isPending);
        return args;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_BOTTOM_NAV_SELECTED_POSITION", selectedNavItem);
    }

    @Override
    public void onClick(View v) {
    }

    public void onFabClick(View view) {
        // Ignored until a details-type fragment has been shown.
        if (fabListener != null) {
            fabListener.onFabClick();
        }
    }
}
