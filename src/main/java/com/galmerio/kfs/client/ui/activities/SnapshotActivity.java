/*
 * Hosts a SnapshotListFragment built from the launching intent's extras. The fragment is added
 * from a runnable posted to a Handler, so the transaction runs after onCreate returns. If the
 * floating action button is showing at that moment, the fragment is cast to FabClickListener and
 * stored. onRetrievedSnapshot forwards to the stored fragment. UiCallback progress events toggle
 * the button through FabAnimator.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.listeners.UiCallback;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.ui.device.SnapshotListFragment;

public class SnapshotActivity extends PermissionActivity implements UiCallback {

    private ToolbarHelper toolbarHelper;
    /**
     * Set only through onResult. It stays null if the button was hidden when the fragment was
     * added, and onRetrievedSnapshot then does nothing.
     */
    private FabClickListener fragment;
    private FabAnimator progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_activity_snapshot);
        if(hasRequiredPermissions()){
            initToolbar();
            loadInitialFragment();
        }
    }

    public void initToolbar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressHelper = new FabAnimator(this);
        // The button is set up together with the toolbar, so progressHelper is null whenever
        // permissions were missing.
        progressHelper.initFab();
    }

    public void loadInitialFragment() {
        Bundle bundle = getIntent().getExtras();
        Fragment fragment = SnapshotListFragment.newInstance(bundle);
        String tag = "";
        showFragment(fragment, tag);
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
        Runnable mPendingRunnable = createPendingRunnable(fragment, tag);
        // A new Handler on the calling thread. Posting moves the transaction out of the current
        // call into a later message.
        Handler handler = new Handler();
        if (mPendingRunnable != null)
            handler.post(mPendingRunnable);
    }

    private Runnable createPendingRunnable(final Fragment fragment, final String tag) {
        return new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame_container, fragment, tag);
                fragmentTransaction.commit();

                // The cast requires the fragment to implement FabClickListener. It is only done
                // while the button is shown.
                if(progressHelper.getFab().isShown()) onResult((FabClickListener) fragment);
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Read after the default back handling has run.
        int backstackCount = getSupportFragmentManager().getBackStackEntryCount();

        // The activity finishes itself when the value from the fragment manager's c() is zero.
        if(backstackCount == 0 ) finish();
    }

    public void onRetrievedSnapshot(View view) {
        // Takes a View, so it matches a click-handler signature. It has no effect until onResult
        // has stored a fragment.
        if (fragment != null) fragment.onFabClick();
    }

    @Override
    public void onProgress(int id) {
       // progressHelper is null when permissions were missing in onCreate, so the id is then
       // ignored.
       if(progressHelper != null) progressHelper.toggleFab(id);
    }

    @Override
    public void onResult(FabClickListener fragment) {
        try {
            this.fragment = fragment;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
