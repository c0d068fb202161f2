/*
 * Lists the account's groups in a ListView with pull-to-refresh, a filter dialog, search and
 * drill-down into subgroups. onCreateView binds views, which creates the presenter and an adapter
 * over the shared groups list, then asks the presenter to load. Results come back through
 * showItems, which refills that same list in place. Menu items depend on the session role, and a
 * result of 2 from an activity started through openIntent triggers a fresh load.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.presenter.GroupListPresenter3;
import com.galmerio.kfs.client.ui.adapter.GroupListAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.ListHostView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is to display list of groups associate with the account.
 */
public class GroupListFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener, ListHostView {

    private GroupListPresenter3 presenter;
    private PermissionActivity activity;
    private SwipeRefreshLayoutManager swipeRefreshManager;
    /**
     * The adapter is built over this exact list, so it must be changed in place (clear and
     * addAll), never replaced, or the adapter and onItemClick positions fall out of step.
     */
    private List<GroupNode> groups;
    private GroupListAdapter adapter;
    private ListView listView;
    private View emptyView;
    private UserRole userRole;
    /**
     * Stays false until showItems runs once; c_ checks it so a sort is never applied to the empty
     * starting list.
     */
    private boolean groupsLoaded;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.client_layout_group_list_fragment, container, false);

        bindViews(view);

        // presenter is created inside bindViews, so this call must stay after it.
        presenter.loadGroups();

        return view;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items already in the shared menu before this fragment's own menu is inflated.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.client_menu_group_list, menu);
        UserInfo sessionAccount = SessionHelper.getInstance().getSessionAccount(activity);
        if (null != sessionAccount) {
            int roleSetting = sessionAccount.getRoleSetting();
            userRole = SessionHelper.getUserRole(roleSetting);
            switch (userRole) {
                case ANALYST:
                case CUSTOMER:
                    menu.findItem(R.id.menu_group_task_status_list).setVisible(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared. The info, notification and device list items are
        // always hidden. The task status item is hidden for any role other than ANALYST or
        // CUSTOMER, including a null role when no session account was found.
        menu.findItem(R.id.menu_group_info).setVisible(false);
        if (userRole != UserRole.ANALYST && userRole != UserRole.CUSTOMER) {
            menu.findItem(R.id.menu_group_task_status_list).setVisible(false);
        }
        menu.findItem(R.id.menu_group_notification_list).setVisible(false);
        menu.findItem(R.id.menu_group_device_list).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_group_filter:
                // Both actions go through the presenter with the fragment manager and this
                // fragment; the presenter's boolean becomes the menu-handling result.
                return presenter.showDialogIfCurrent(activity.getSupportFragmentManager(), this, buildFilterDialog());
            case R.id.menu_search:
                return presenter.openSearchIfCurrent(activity.getSupportFragmentManager(), this);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void bindViews (View view) {
        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.lv_group_list);
        emptyView = view.findViewById(R.id.empty_group_list_view);
        listView.setOnItemClickListener(this);
        // Created from getContext() before activity is assigned; code that uses activity, such as
        // the menu callbacks, runs only after this method returns.
        presenter = new GroupListPresenter3(this, getContext());
        activity = (PermissionActivity) getActivity();
        ActionBarNavigator navigator = new ActionBarNavigator(activity);
        navigator.selectItem(1);
        groups = new ArrayList<>();
        adapter = new GroupListAdapter(activity, groups);
        listView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshManager = new SwipeRefreshLayoutManager(activity, swipeRefreshLayout);
        swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                // The spinner is stopped at once, and the list is reloaded through the presenter.
                swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                presenter.loadGroups();
            }
        });
        swipeRefreshManager.getmSwipeRefreshLayout().setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp (SwipeRefreshLayout parent, View child) {
                // While the empty view is visible this returns false, so a pull on an empty list
                // still refreshes. Otherwise it returns true until the list is scrolled fully to its
                // top, so the list scrolls instead.
                if (parent.findViewById(R.id.empty_group_list_view).getVisibility() == View.VISIBLE) {
                    return false;
                }
                return listView.canScrollVertically(-1);
            }
        });
    }


    @Override
    public void showTitle (String message) {
        // -2: snackbar stays until dismissed
        SnackBar.createSnackBar(activity, message, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            @Override
            public void onClick (View v) {
            }
        }, android.support.v4.content.ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
    }

    @Override
    public void showProgress () {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void hideProgress () {
        Dialog.dismissProgressDialog();
    }



    @Override
    public void showItems (List<GroupNode> groups) {
        listView.setVisibility(View.VISIBLE);
        // The argument must not be this.groups itself: clear runs first, so addAll would then add
        // nothing.
        this.groups.clear();
        this.groups.addAll(groups);
        listView.setEmptyView(emptyView);
        adapter.notifyDataSetChanged();
        groupsLoaded = true;
    }

    @Override
    public void onRefresh () {
        // Hides the list; showItems makes it visible again when new groups arrive.
        listView.setVisibility(View.GONE);
    }

    @Override
    public void openIntent (Intent intent) {
        // Request code 101 pairs with onActivityResult, which reloads when the result code is 2.
        this.startActivityForResult(intent, 101);
    }

    @Override
    public void onClose () {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter shows, so the tapped row's GroupNode goes to
        // the presenter.
        presenter.openSubGroups(groups.get(position));
    }

    private android.support.v7.app.AlertDialog buildFilterDialog () {
        // The stored int setting is passed with the R.array.client_group_filter_list strings; a
        // tap hands its index, which, to applySort with the current groups, then dismisses the
        // dialog.
        int setting = GroupPrefs.getInstance().getIntSetting(activity);
        String[] array = getResources().getStringArray(R.array.client_group_filter_list);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.VIEW_SETTINGS);
        builder.setSingleChoiceItems(array, setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                presenter.applySort(which, groups);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onBackStackChanged () {
        // Re-applies the stored setting to the current groups only while attached and after the
        // first load.
        if (isAdded() && groupsLoaded) {
            presenter.applySort(GroupPrefs.getInstance().getIntSetting(activity), groups);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == 2) {
            presenter.loadGroups();
        }
    }

}
