/*
 * Shows the child groups of the group stored in preferences and lets the user open that group's
 * devices, task statuses, notifications and details. Loading and most actions go through
 * GroupListPresenter2, which reports back through the view methods such as showItemList,
 * showSubtitle and showInfo. The groups list is shared with GroupListAdapter and is only ever
 * changed in place. initViews must run before the menu callbacks, because it sets activity,
 * presenter, groups and currentGroup. The floating button pins or unpins currentGroup, and the
 * pinned flag keeps the button icon and the pin marker in step with the presenter.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.model2.ChildGroupScope;
import com.galmerio.kfs.client.model2.Permission;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.presenter.GroupListPresenter2;
import com.galmerio.kfs.client.ui.activities.SubGroupActivity;
import com.galmerio.kfs.client.ui.adapter.GroupListAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.view.CompositeView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment2 extends BaseFragment
        implements FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener, CompositeView, FabClickListener {

    /**
     * Bound to the same list instance as groups, so notifyDataSetChanged is enough to show new
     * contents.
     */
    private GroupListAdapter adapter;
    /**
     * Created once in initViews and handed to the adapter, so it must be cleared and refilled,
     * never reassigned, or the adapter keeps showing the old list.
     */
    private List<GroupNode> groups;

    private TextView groupNameView;
    /**
     * Starts as INCLUDE_ALL_CHILD_GROUP on every initViews, is replaced by showInfo, and its code
     * is passed on to the notification list.
     */
    private ChildGroupScope groupTreeState;
    private ImageView pinImageView;
    private ListView listView;
    private GroupListPresenter2 presenter;
    private UserRole userRole;
    private PermissionActivity activity;
    /**
     * Parsed from the selected-group preference in initViews, and used as the target of every menu
     * action and pin toggle regardless of which row was clicked.
     */
    private GroupNode currentGroup;
    private View rootView;
    private FabAnimator fab;
    /**
     * Cached result of presenter.isSelectedGroup, refreshed only in updatePinState; showPinDialog
     * branches on it.
     */
    private boolean pinned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.galmerio.kfs.R.layout.client_layout_sub_group_list_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items left by a previous inflate or another fragment, so repeated
        // calls do not stack duplicate entries.
        menu.clear();
        menuInflater.inflate(com.galmerio.kfs.R.menu.client_menu_group_list, menu);
        UserInfo userInfo = SessionHelper.getInstance().getSessionAccount(activity);
        // With no session account the role and permission checks are skipped, so every inflated
        // item stays in the menu.
        if (userInfo != null) {
            userRole = SessionHelper.getUserRole(userInfo.getRoleSetting());
            // Only CUSTOMER and ANALYST lose the task status entry; every other role keeps it.
            switch (userRole) {
                case CUSTOMER:
                case ANALYST:
                    menu.findItem(com.galmerio.kfs.R.id.menu_group_task_status_list).setVisible(false);
                    break;
                default:
                    break;
            }
            //Notification Menu visibility check
            boolean hasCustomerNotificationsPermission = false;
            // Linear scan over the account codes; one match is enough and the flag never resets,
            // so an empty array means the notification item is removed.
            int[] permissions = SessionHelper.getInstance().getAccountCodes(activity);
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i] == Permission.CUSTOMER_NOTIFICATIONS.getCode()) {
                    hasCustomerNotificationsPermission = true;
                }
            }

            if (!hasCustomerNotificationsPermission) {
                // The item is removed rather than hidden, so onPrepareOptionsMenu cannot bring it
                // back without a new onCreateOptionsMenu.
                menu.removeItem(com.galmerio.kfs.R.id.menu_group_notification_list);
            }
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(com.galmerio.kfs.R.id.menu_search);
        MenuItem filterItem = menu.findItem(com.galmerio.kfs.R.id.menu_group_filter);

        if (searchItem != null) {
            // Search is offered only while the GroupPrefs setting is off.
            searchItem.setVisible(!GroupPrefs.isSettingEnabled(getContext()));
        }

        if (filterItem != null) {
            // Relies on groups being set by initViews; showItemList invalidates the menu so this
            // runs again after each load, showing the filter only once at least one group exists.
            filterItem.setVisible(!groups.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns the presenter's boolean as the consumed flag, and all actions
        // target currentGroup rather than a list selection.
        switch (item.getItemId()) {
            case com.galmerio.kfs.R.id.menu_group_device_list:
                return presenter.updateGroupItem(activity.getSupportFragmentManager(), this, currentGroup);
            case com.galmerio.kfs.R.id.menu_group_task_status_list:
                return presenter.addGroupItem(activity.getSupportFragmentManager(), this, currentGroup);
            case com.galmerio.kfs.R.id.menu_group_notification_list:
                return presenter.removeGroupItem(activity.getSupportFragmentManager(), this, currentGroup);
            case com.galmerio.kfs.R.id.menu_group_info:
                return presenter.navigateToGroupDetails(currentGroup.getKey(), activity.getSupportFragmentManager(), this);
            case com.galmerio.kfs.R.id.menu_search:
                return presenter.navigateToSearchGroup(activity.getSupportFragmentManager(), this);
            case com.galmerio.kfs.R.id.menu_group_filter:
                // A fresh dialog is built per tap so its preselected choice reflects the latest
                // stored setting.
                return presenter.showDialog(activity.getSupportFragmentManager(), this, createFilterDialog());
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void initViews(View view) {
        // Resetting scope, parsing the group, binding views and creating presenter, lists and
        // activity must all happen before the adapter, FAB and loadGroups use them.
        groupTreeState = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP;
        currentGroup = GroupPrefs.getInstance().parseGroup(AppPreferences.getKfsSelectedGroupList(getContext()));
        groupNameView = (TextView) view.findViewById(com.galmerio.kfs.R.id.tv_group_name);
        pinImageView = (ImageView) view.findViewById(com.galmerio.kfs.R.id.imageView_pin);
        listView = (ListView) view.findViewById(com.galmerio.kfs.R.id.lv_group_list);
        listView.setOnItemClickListener(this);
        presenter = new GroupListPresenter2(this, getContext());
        groups = new ArrayList<>();
        activity = (PermissionActivity) getActivity();
        new ActionBarNavigator(activity).selectItem(1);
        // setup fab
        fab = new FabAnimator(activity);
        fab.initFab();
        adapter = new GroupListAdapter(activity, groups);

        listView.setAdapter(adapter);
        createFilterDialog();
        // The progress dialog opened here stays up until hideProgress dismisses it.
        showProgress();
        // Called after the adapter is bound to groups, so whatever showItemList later puts into
        // that list appears without rebinding.
        presenter.loadGroups();
        // Needs both presenter and fab, which is why it runs after their creation.
        updatePinState();
        fab.toggleFab(View.VISIBLE);
    }

    @Override
    public void showTitle(String message) {
        // The OK action's listener has an empty body; the colour comes from the accent colour
        // resource.
        SnackBar.createSnackBar(activity, message, getString(com.galmerio.kfs.R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, android.support.v4.content.ContextCompat.getColor(activity, com.galmerio.kfs.R.color.app_accent_color), -2).show();
    }

    @Override
    public void showProgress() {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showItemList(List<GroupNode> items) {
        // The list is updated even when the fragment is detached; only the view work below is
        // skipped.
        groups.clear();
        groups.addAll(items);
        // getString and the view lookups need an attached fragment, and results can arrive after
        // it was removed, when getString would throw IllegalStateException.
        if (isAdded()) {
            View emptyView = rootView.findViewById(com.galmerio.kfs.R.id.empty_group_list_view);
            listView.setEmptyView(emptyView);
            ((TextView) emptyView.findViewById(com.galmerio.kfs.R.id.tv_no_group_list_found))
                    .setText(getString(com.galmerio.kfs.R.string.EMPTY_GROUP_LIST));
            adapter.notifyDataSetChanged();
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * The item argument is ignored; the new instance chooses its group by reading the
     * selected-group preference in its own initViews.
     */
    @Override
    public void showItem(GroupNode item) {
        ((SubGroupActivity) getActivity()).showFragment(new GroupListFragment2(), activity.getString(com.galmerio.kfs.R.string
                .NAV_GROUPS));
    }


    /**
     * Like openTaskStatus and openNotifications, it ignores its argument and describes
     * currentGroup; the bundle keys are the ones the target fragment reads.
     */
    public void openDevices(GroupNode selectedItem) {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_CURRENT_GROUP_ITEM", GroupPrefs.getInstance().serializeGroupSummary
                (currentGroup));
        deviceListFragment.setArguments(bundle);
        ((SubGroupActivity) getActivity()).showFragment(deviceListFragment, activity.getString(com.galmerio.kfs.R
                .string.NAV_DEVICES));
    }


    public void openTaskStatus(GroupNode selectedItem) {

        TaskListHost fr = new TaskListHost();
        Bundle bundle = new Bundle();
        // TaskListFragment shows KEY_NAME as its header and forwards the whole bundle to
        // SnapshotActivity, so these keys travel along.
        bundle.putString("KEY_ID", currentGroup.getKey());
        bundle.putString("KEY_NAME", currentGroup.getLabel());
        bundle.putBoolean("KEY_IS_GROUP", true);
        fr.setArguments(bundle);
        ((SubGroupActivity) getActivity()).showFragment(fr, activity.getString(com.galmerio.kfs.R.string.NAV_TASK_STATUS));
    }

    public void openNotifications(GroupNode selectedNode) {
        NotificationListFragment notificationListFragment = new NotificationListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ID", currentGroup.getKey());
        bundle.putString("KEY_NAME", currentGroup.getLabel());
        bundle.putBoolean("KEY_IS_GROUP", true);
        // Carries whatever scope showInfo last set, or INCLUDE_ALL_CHILD_GROUP if it was never
        // called.
        bundle.putInt("KEY_GROUP_TREE_STATE", groupTreeState.getCode());
        notificationListFragment.setArguments(bundle);
        ((SubGroupActivity) getActivity()).showFragment(notificationListFragment,
                activity.getString(com.galmerio.kfs.R.string.NAV_NOTIFICATIONS));


    }

    @Override
    public void openIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void showInfo(ChildGroupScope state) {
        // Stores the scope for later navigation and refreshes rows in case the adapter draws them
        // differently.
        groupTreeState = state;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showSubtitle(String subtitle) {
        groupNameView.setText(subtitle);
        groupNameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes groups directly, which is valid because the adapter is backed by
        // that same list.
        presenter.selectGroup(groups.get(position));
    }

    private android.support.v7.app.AlertDialog createFilterDialog() {
        // Pre-select last setting
        GroupPrefs groupPrefs = GroupPrefs.getInstance();
        // The stored int is the index preselected among the filter array's entries.
        int selectedPosition = groupPrefs.getIntSetting(activity);

        String[] listArray = getResources().getStringArray(com.galmerio.kfs.R.array.client_group_filter_list);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(com.galmerio.kfs.R.string.VIEW_SETTINGS);
        builder.setSingleChoiceItems(listArray, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Applies the chosen index to the current groups before closing; the activity
                // result is set so the caller can tell a mode was chosen.
                presenter.applyDisplayMode(position, groups);
                activity.setResult(2);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onFabClick() {
        showPinDialog();
    }

    /**
     * Example: when the presenter reports currentGroup as selected, the FAB switches to the unpin
     * icon and the pin marker shows; otherwise the pin icon appears and the marker becomes
     * INVISIBLE, which keeps its layout space.
     */
    private void updatePinState() {
        pinned = presenter.isSelectedGroup(currentGroup);
        if (pinned) {
            fab.swapIconAnimated(com.galmerio.kfs.R.drawable.ic_unpin_24dp);
            pinImageView.setVisibility(View.VISIBLE);
        } else {
            fab.swapIconAnimated(com.galmerio.kfs.R.drawable.ic_pin_24dp);
            pinImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Make sure not to use fragment if detached
        if (isAdded()) {
            updatePinState();
            GroupPrefs groupPrefs = GroupPrefs.getInstance();
            int selectedPosition = groupPrefs.getIntSetting(activity);
            presenter.applyDisplayMode(selectedPosition, groups);
        }
    }

    /**
     * Three cases: with the GroupPrefs flag set it toggles at once; when not pinned it first asks
     * for confirmation; when already pinned it unpins without asking.
     */
    public void showPinDialog() {
        if (GroupPrefs.getInstance().isFlagSet(activity)) {
            presenter.toggleSelectedGroup(currentGroup);
            updatePinState();
        } else if (!pinned) {
            View checkBoxView = LayoutInflater.from(activity)
                    .inflate(com.galmerio.kfs.R.layout.client_layout_checkbox, null);
            // Declared final so the confirm listener can read whether the checkbox was ticked when
            // the user confirmed.
            final CheckBox dontShowAgain = (CheckBox) checkBoxView.findViewById(com.galmerio.kfs.R.id.checkbox_dont_show_again);

            final android.support.v7.app.AlertDialog dialog = Dialog.createDialogForView(activity, checkBoxView, getString(com.galmerio
                    .kfs.R.string.PIN_GROUP_DIALOG_TITLE_SET_THE_VIEW_SCOPE), getString(com.galmerio.kfs.R
                    .string.PIN_GROUP_DIALOG_SET), getString(com.galmerio.kfs.R.string.CANCEL_BUTTON),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm path passes the checkbox state to setShowSubGroups;
                            // cancel just dismisses and leaves the pin state unchanged.
                            presenter.toggleSelectedGroup(currentGroup);
                            presenter.setShowSubGroups(dontShowAgain.isChecked());
                            updatePinState();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.setMessage(getString(com.galmerio.kfs.R.string.PIN_GROUP_DIALOG_MESSAGE));
            dialog.show();
        } else {
            presenter.toggleSelectedGroup(currentGroup);
            updatePinState();
        }
    }
}
