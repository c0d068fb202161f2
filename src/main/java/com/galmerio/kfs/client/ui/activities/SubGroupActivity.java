/*
 * Group navigation host that first shows GroupListFragment2 and adds each fragment into
 * frame_container with a fade, pushing it onto the back stack. Each transaction is built as a
 * runnable and handed, with a fresh Handler, to NavigationHelper. The helper also receives back
 * presses and FAB clicks. The activity is that helper's TextMessageView: showText passes text to
 * the action bar and clearText ends the activity.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.NavigationHelper;
import com.galmerio.kfs.client.ui.device.GroupListFragment;
import com.galmerio.kfs.client.ui.device.GroupListFragment2;
import com.galmerio.kfs.client.view.TextMessageView;

public class SubGroupActivity extends PermissionActivity implements FragmentManager.OnBackStackChangedListener, TextMessageView {
    private ToolbarHelper toolbarHelper;
    private FabAnimator progressHelper;

    /**
     * Replaced with a new Handler on every showFragment call.
     */
    private Handler handler;
    private NavigationHelper navigationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_sub_group_activity);
        if(hasRequiredPermissions()){
            initActionBar();
            initViews();
        }
    }

    public void initActionBar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initViews() {
        progressHelper = new FabAnimator(this);
        progressHelper.initFab();
        // The initial FAB state is set before the first fragment transaction runs.
        // onBackStackChanged later passes 0 or 8.
        progressHelper.toggleFab(4);

        // Must be created before showFragment, which posts through it.
        navigationHelper = new NavigationHelper(this, this);
        showFragment(new GroupListFragment2(), getString(R.string.NAV_GROUPS));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showFragment(Fragment fragment, String tag) {
        Runnable pendingRunnable = createPendingRunnable(fragment, tag);
        // Posting is left to navigationHelper.post, which receives both the handler and the
        // runnable.
        handler = new Handler();
        navigationHelper.post(handler, pendingRunnable);
    }

    private Runnable createPendingRunnable(final Fragment fragment, final String tag) {
        return new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out);
                // Adds rather than replaces, so earlier fragments stay under the new one in the
                // container.
                fragmentTransaction.add(R.id.frame_container, fragment, tag);
                // Every fragment, the first included, is pushed onto the back stack, so back
                // presses pop them through the fragment manager.
                fragmentTransaction.addToBackStack((String)null);
                fragmentTransaction.commit();

                // The cast requires both group list classes to implement
                // OnBackStackChangedListener. Other fragments are not registered.
                if(fragment instanceof GroupListFragment2 || fragment instanceof GroupListFragment)
                    getSupportFragmentManager().addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) fragment);
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default handling, so the helper sees the fragment manager as it is after
        // the pop.
        navigationHelper.handleBackStackChange(getSupportFragmentManager());
    }

    @Override
    public void clearText() {
        // Clearing the text ends the activity instead of changing the action bar.
        finish();
    }

    @Override
    public void showText(String text) {
        // Expects the support action bar set up in initActionBar; unlike there, it is not
        // null-checked here.
        getSupportActionBar().setTitle(text);
    }

    public void onFabClick(View v) {
        // Let the current fragment handle the fab click
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        navigationHelper.triggerFabClick(fragment);
    }

    @Override
    public void onBackStackChanged() {
       // The fragment now in the container decides the FAB value: 0 for GroupListFragment2, 8 for
       // anything else.
       if(getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupListFragment2){
           progressHelper.toggleFab(0);
       }else{
           progressHelper.toggleFab(8);
       }
    }

}
