/*
 * Lists the permissions whose codes arrive in the launching intent. initViews reads the int array
 * and PermissionListPresenter builds PermissionItem entries from it. The presenter delivers them
 * to showSearchResults, which copies them into this activity's own list and attaches a new adapter
 * to the list view.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.PermissionItem;
import com.galmerio.kfs.client.presenter.PermissionListPresenter;
import com.galmerio.kfs.client.ui.adapter.UserPermissionAdapter;
import com.galmerio.kfs.client.view.SearchResultView;

import java.util.ArrayList;
import java.util.List;

public class ViewUserPermissionActivity extends PermissionActivity implements SearchResultView {

    /**
     * Owned backing list, cleared and refilled on each delivery, so the adapter never holds the
     * presenter's list.
     */
    private List<PermissionItem> permissions;

    private ListView permissionList;

    private PermissionListPresenter presenter;

    private ToolbarHelper toolbarHelper;

    private UserPermissionAdapter permissionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_list_user_permission);
        if(hasRequiredPermissions()) {
            // Unlike the other screens, the action bar is set up before the views, and initViews
            // also starts loading.
            setupActionBar();
            initViews();
        }
    }

    public void initViews() {
        // The list view and backing list are set before buildPermissionList, since the result may
        // arrive through showSearchResults during that call.
        permissionList = (ListView) findViewById(R.id.lv_user_permission);
        permissions = new ArrayList<>();
        presenter = new PermissionListPresenter(this, getApplicationContext() );
        // A missing extra gives a null array, which is passed to the presenter unchanged.
        int[] permissionsGranted = getIntent().getIntArrayExtra("KEY_LIST_PERMISSION_GRANTED");
        presenter.buildPermissionList(permissionsGranted);
    }

    public void setupActionBar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the title through the string resource id instead of a resolved string.
        getSupportActionBar().setTitle(R.string.PROFILE_USER_PERMISSIONS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showSearchResults(List<PermissionItem> foundContents) {
        // Replaces the previous contents rather than appending. Each delivery builds a new adapter
        // instead of notifying the old one.
        permissions.clear();
        permissions.addAll(foundContents);
        permissionAdapter = new UserPermissionAdapter(permissions, getApplicationContext());
        permissionList.setAdapter(permissionAdapter);
    }

}
