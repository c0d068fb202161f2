/*
 * Hosts the main screens behind a navigation drawer once the user is signed in. Setup creates the
 * toolbar, hides the floating button, and prunes the drawer menu by the session account's role and
 * permission codes. It then creates the NavigationPresenter, which opens the first screen. Drawer
 * taps go to the presenter together with the current selection. The presenter replies through
 * FragmentHostView callbacks that swap fragments, open activities, or start the exit and logout
 * confirmations. selectedItemId is shared between these paths to keep the drawer's check mark on
 * the screen being shown.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model2.Permission;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.presenter.NavigationPresenter;
import com.galmerio.kfs.client.view.FragmentHostView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.util.AppPreferences;

public class NavDrawerMainActivity extends PermissionActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentHostView {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private NavigationPresenter presenter;
    private ToolbarHelper toolbarHelper;
    /**
     * Holds -1 until the first fragment is shown, then the menu item ID of the screen on display.
     * It is passed to the presenter with each new selection and used to restore the check mark.
     */
    private int selectedItemId = -1;
    /**
     * Recreated on every showFragment call.
     */
    private Handler handler;
    /**
     * Set only when the session account has a role; otherwise it stays null.
     */
    private UserRole userRole;
    /**
     * Drives the floating action button, which is hidden when the drawer is set up.
     */
    private FabAnimator viewLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything after this depends on permissions. Without them the presenter stays null,
        // which onBackPressed guards against.
        initPermissionHelperWithLayout(this, R.layout.client_layout_activity_nav_drawer_main);

        if (hasRequiredPermissions()) {
            // Order matters here. The toolbar must exist before the drawer toggle is attached to
            // it, and the presenter is created at the end of setupNavigationDrawer, before
            // openInitialScreen uses it.
            setupHelper();
            setupNavigationDrawer();
            presenter.openInitialScreen(drawerLayout);
        }
    }

    public void setupNavigationDrawer() {
        viewLoader = new FabAnimator(this);
        viewLoader.initFab();
        viewLoader.toggleFab(View.GONE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbarHelper.getToolbar(),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Calling syncState after attaching makes the toggle icon match whether the drawer is
        // open.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        SessionHelper helper = SessionHelper.getInstance();
        UserInfo userinfo = helper.getSessionAccount(this);
        // With no session account, or one without a role (the temporary-password session, which the
        // router sends to Login), the menu keeps every item, including those gated below.
        if (userinfo != null && helper.getUserRole(userinfo.getRoleSetting()) != null) {
            userRole = helper.getUserRole(userinfo.getRoleSetting());

            // Only these two roles lose the task status entry; any other role keeps it.
            switch (userRole) {
                case ANALYST:
                case CUSTOMER:
                    // Analysts and customers get no task status entry
                    menu.removeItem(R.id.nav_task_status);
                    break;
            }

            // The notifications and list-reports entries survive only if the account holds the
            // matching permission code. For example, codes containing only the list-reports code
            // remove notifications and keep reports, while an empty array removes both.
            boolean foundASN = false;
            boolean foundCR = false;
            int[] permissions = helper.getAccountCodes(this);
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i] == Permission.CUSTOMER_NOTIFICATIONS.getCode()) {
                    foundASN = true;
                } else if (permissions[i] == Permission.CUSTOMER_LIST_REPORTS.getCode()) {
                    foundCR = true;
                }
            }

            if (!foundASN) {
                menu.removeItem(R.id.nav_notifications);
            }

            if (!foundCR) {
                menu.removeItem(R.id.nav_list_reports);
            }
        }


        // The presenter receives the application context. It is created here so onCreate can call
        // openInitialScreen right after this method returns.
        presenter = new NavigationPresenter(this, getApplicationContext());
    }

    public void setupHelper() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
    }

    private void bindUserName(View rootView) {
        // A missing header view or session account leaves the name text as the layout set it.
        if (rootView != null) {
            TextView userNameView = (TextView) rootView.findViewById(R.id.tv_user);
            SessionHelper helper = SessionHelper.getInstance();
            UserInfo userinfo = helper.getSessionAccount(this);
            if (userinfo != null) {
                userNameView.setText(SessionHelper.joinWords(userinfo.getFirstName(), userinfo.getLastName()));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The previous selection goes with the new item so the presenter can compare them. The
        // drawer always closes, and returning true marks the item as selected whatever the
        // presenter does.
        presenter.onNavigationItemSelected(item, selectedItemId);
        closeNavigationDrawer();
        return true;
    }

    @Override
    public void showFragment(final Fragment fragment, int itemId) {
        // The check mark and selectedItemId change at once, while the fragment swap waits until
        // the presenter posts the runnable.
        navigationView.setCheckedItem(itemId);
        selectedItemId = itemId;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack((String) null);
                // Popping with a null name and the inclusive flag clears the whole back stack. The
                // pop is queued before this commit, so afterwards the stack holds only the new
                // entry.
                getSupportFragmentManager().popBackStack(null, 1);
                fragmentTransaction.commit();
            }
        };

        // The Handler binds to the calling thread's looper, so the posted runnable runs on that
        // thread.
        handler = new Handler();
        presenter.postRunnable(handler, runnable);
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the presenter and super is not called, so the key never
        // finishes this activity by default. Without permissions it does nothing.
        if (presenter != null) {
            presenter.toggleDrawer(drawerLayout);
        }
    }

    @Override
    public void openIntent(Intent intent) {
        // CLEAR_TASK with NEW_TASK and CLEAR_TOP starts the target as the only activity in a fresh
        // task, so back cannot return to this screen.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(flags);
        startActivity(intent);
        finish();
    }

    @Override
    public void setupNavigationMenu() {
        // Requires setupNavigationDrawer to have bound navigationView.
        navigationView.setNavigationItemSelectedListener(this);
        bindUserName(navigationView.getHeaderView(0));


        MenuItem itemGroup = navigationView.getMenu().findItem(R.id.nav_groups);
        // Selects the groups item in code, going through the same path as a tap: the presenter
        // first, then closing the drawer.
        onNavigationItemSelected(itemGroup);
    }

    @Override
    public void closeNavigationDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onRefresh() {
        Dialog.questionMe(this, R.string.DEVICES_CLOSE_APP_TITLE,
                R.string.DEVICES_CLOSE_APP_CONFIRMATION,
                R.string.STATUS_EXIT_BUTTON, R.string.STATUS_CANCEL_BUTTON,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog.showProgressDialog(NavDrawerMainActivity.this, "");
                        // Sets the first-boot preference to true before the activity finishes.
                        AppPreferences.setFirstBoot(NavDrawerMainActivity.this, true);
                        // The worker thread only posts back to the UI thread, where the progress
                        // dialog is dismissed and the activity finished.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialog.dismissProgressDialog();
                                        finishActivity(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                },
                null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismiss, whichever button was used, the check mark returns to the
                        // item of the screen on display.
                        navigationView.getMenu().findItem(selectedItemId).setChecked(true);
                    }
                });
    }

    @Override
    public void showAboutScreen() {
        // Posting through runOnUiThread lets this be called from any thread; on the UI thread it
        // runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(NavDrawerMainActivity.this, AboutScreen.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onLogoutSelected() {
        DialogInterface.OnClickListener onNegativeButtonPressed = null;
        int title = R.string.LOGOUT_CONFIRMATION;
        int confirmButtonText = R.string.STATUS_LOGOUT_BUTTON;
        int cancelButtonText = R.string.STATUS_CANCEL_BUTTON;
        Dialog.questionMe(
                this, title, confirmButtonText,
                cancelButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Context context = getApplicationContext();
                        // Stored preferences are reset before the progress dialog appears and
                        // before navigating to login.
                        PreferenceReset.reset(context);
                        int waitingMessage = R.string.USER_LOGIN_MESSAGE_WAIT_LOGGING_OUT;
                        Dialog.showProgressDialog(NavDrawerMainActivity.this, waitingMessage);

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialog.dismissProgressDialog();
                                        // openIntent clears the task, so login becomes the only
                                        // activity.
                                        openIntent(new Intent(NavDrawerMainActivity.this,
                                                LoginActivity.class));
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                },
                onNegativeButtonPressed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 with RESULT_OK rebinds the header; any other result or a cancel
        // leaves it unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Refresh the user name shown in the drawer header
            bindUserName(navigationView.getHeaderView(0));
        }
    }
}
