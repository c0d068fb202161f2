/*
 * Shows a device's notification history in a swipe-to-refresh list that
 * NotificationHistoryPresenter fills through the view callbacks (showItems, appendItems,
 * showTitle, the progress methods and showSubtitle). Each full load is copied into two lists:
 * notifications, which the adapter renders, and allNotifications, the unfiltered base that
 * filtering and search start from. appendItems replaces only the rendered list. Filter choices
 * come back from the filter activity through onActivityResult and are kept in filterType and
 * filterSubtype, so a pull-to-refresh can apply them again. A long press starts a contextual
 * action mode for selecting and sharing; while it is open, taps toggle selection instead of
 * opening details, and pull-to-refresh is disabled.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.client.presenter.NotificationHistoryPresenter;
import com.galmerio.kfs.client.ui.activities.FilterNotificationsActivity;
import com.galmerio.kfs.client.ui.activities.NotificationDetailsActivity;
import com.galmerio.kfs.client.ui.activities.SearchNotificationActivity;
import com.galmerio.kfs.client.ui.adapter.NotificationListAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.SelectableListView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class for Notification History List
 */

public class NotificationListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SelectableListView {
    private ListView listView;
    private Toolbar toolbar;
    private View emptyView;
    private NotificationListAdapter adapter;
    private NotificationHistoryPresenter presenter;
    private SwipeRefreshLayoutManager swipeRefreshManager;
    private FabAnimator notificationLoader;
    /**
     * Backing list given to the adapter in setupViews; it is cleared and refilled in place rather
     * than reassigned, so the adapter keeps the same list object.
     */
    private List<NotificationItem> notifications;
    private PermissionActivity activity;
    /**
     * True between onCreateActionMode and onDestroyActionMode; it switches row taps from opening
     * details to toggling selection.
     */
    private boolean inActionMode;
    private ActionMode actionMode;
    /**
     * Last full load, kept apart from notifications so a filter or search always starts from the
     * unfiltered set, even after appendItems has replaced what is shown.
     */
    private List<NotificationItem> allNotifications;
    /**
     * -1 means no type filter; it is set in setupViews and overwritten by the filter activity's
     * result.
     */
    private int filterType;
    private String filterSubtype;
    /**
     * Decides in showItems whether a fresh load is sent through the filter or shown directly; it
     * is recomputed only on pull-to-refresh.
     */
    private boolean isFiltered;

    /**
     * The bundle becomes the fragment's arguments, which setupViews passes to
     * presenter.loadHistory on the first load and on every refresh.
     */
    public static NotificationListFragment newInstance(Bundle bundle) {
        NotificationListFragment fragment = new NotificationListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast once here so later callbacks can use its support action mode and
        // options menu; a host that is not a PermissionActivity throws ClassCastException.
        activity = (PermissionActivity) getActivity();
        ActionBarNavigator actionBarNavigator = new ActionBarNavigator(activity);
        actionBarNavigator.selectItem(4);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Existing items are removed first, so only this screen's filter and search entries are
        // shown.
        menu.clear();
        menuInflater.inflate(R.menu.client_menu_notification_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_layout_notification_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requesting the options menu here makes onCreateOptionsMenu and onOptionsItemSelected run
        // for this fragment.
        setHasOptionsMenu(true);
        setupViews(view);

    }

    public void setupViews(View view) {
        // Both lists must exist before the adapter is built and before loadHistory is called,
        // because the view callbacks write into them.
        notifications = new ArrayList<>();
        allNotifications = new ArrayList<>();
        emptyView = view.findViewById(R.id.empty_notification_list_view);
        listView = (ListView) view.findViewById(R.id.lv_notif_list);
        presenter = new NotificationHistoryPresenter(getContext(), this);
        adapter = new NotificationListAdapter(getContext(), notifications);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar_notification_name);

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshManager = new SwipeRefreshLayoutManager(activity, mSwipeRefreshLayout);
        notificationLoader = new FabAnimator(activity);
        notificationLoader.initFab();
        // The loader FAB is initialised and then hidden at once; this screen does not show it.
        notificationLoader.toggleFab(View.GONE);
        listView.setAdapter(adapter);
        // The adapter gets the callback and the activity so it can hold the action mode itself,
        // which onItemClick and onDestroyView read back.
        adapter.setActionModeSources(actionModeCallback, activity);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Filters start unset (type -1, empty subtype), so the first load is shown unfiltered.
        filterType = -1;
        filterSubtype = "";
        isFiltered = false;
        presenter.loadHistory(getArguments());
        // The serial column follows presenter.isGroup(), which is read after the arguments have
        // been handed to the presenter.
        adapter.setShowSerial(presenter.isGroup());
        swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Whether the next showItems applies the filter again is worked out from the saved
                // choices: the initial -1 and "" give false, while a filter result that set
                // filterType to 0 gives true.
                isFiltered = filterType != -1 || !filterSubtype.isEmpty()
                        || filterSubtype.equalsIgnoreCase(getString(R.string.NONE));
                // The swipe spinner is stopped right away, not after the reload finishes.
                swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                presenter.loadHistory(getArguments());
            }
        });
        // The manager receives both the list and the empty view's id, so it can decide when a
        // downward pull counts as a refresh.
        swipeRefreshManager.setOnChildScrollUp(listView,
                R.id.empty_notification_list_view);
    }

    @Override
    public void showTitle(String subtype) {
        toolbar.setTitle(subtype);
        toolbar.setVisibility(View.VISIBLE);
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
    public void showSubtitle(String errMeesage) {
        // Shows the presenter's message as a snackbar whose OK action does nothing beyond the
        // snackbar's own handling.
        SnackBar.createSnackBar(activity, errMeesage,
                getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, ContextCompat.getColor(activity,
                        R.color.app_accent_color), -2).show();
    }

    @Override
    public void onRefresh() {
        // Hides both the list and the empty view while a reload is pending; showItems and
        // appendItems make the list visible again, and the menu is rebuilt.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notif_filter:
                Intent intent = new Intent(activity, FilterNotificationsActivity.class);
                startActivityForResult(intent, 0);
                break;

            case R.id.menu_notif_search:
                // Search opens no screen here; it hands the full, unfiltered set to the presenter.
                // onClose is what starts the search activity.
                presenter.saveNotifications(allNotifications);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showItems(List<NotificationItem> notificationItems) {
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        // The same items go into both lists: notifications is what the adapter shows, and
        // allNotifications is the base for later filtering.
        notifications.clear();
        notifications.addAll(notificationItems);
        allNotifications.clear();
        allNotifications.addAll(notificationItems);
        // When a filter is saved, the raw load is not shown; it goes to the presenter for
        // filtering, and the adapter is not notified here.
        if (isFiltered) {
            presenter.filterNotifications(allNotifications, filterType,
                    filterSubtype);
        } else {
            adapter.notifyDataSetChanged();
        }
        activity.invalidateOptionsMenu();
    }

    @Override
    public void appendItems(List<NotificationItem> items) {
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        notifications.clear();
        notifications.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showHint(String itemToShare) {
        // Opens the system chooser to send the given text as a text/plain message.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, itemToShare);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share,
                activity.getString(R.string.NOTIFICATION_SHARE_TITLE)));
    }

    @Override
    public void onClose() {
        Intent intent = new Intent(activity, SearchNotificationActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intentFilters) {
        // Only the filter activity's request 0 with result code 1 updates the filter; any other
        // code leaves the saved values untouched.
        if (requestCode == 0 && resultCode == 1) {
            if (intentFilters != null) {
                // A missing type extra reads as 0, and because 0 differs from -1 it counts as an
                // active filter on the next refresh.
                filterType = intentFilters.getIntExtra("KEY_FILTER_NOTIFICATION_TYPE", 0);
                filterSubtype = intentFilters.getStringExtra("KEY_FILTER_SUBTYPE");
                presenter.filterNotifications(allNotifications, filterType, filterSubtype);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            // In action mode a tap changes the selection. The mode is fetched again from the
            // adapter when the field is null or the adapter reports it active, then invalidated so
            // onPrepareActionMode re-evaluates the share item.
            if (inActionMode) {
                adapter.toggleSelection(position);
                adapter.notifyDataSetChanged();
                if (actionMode == null || adapter.isActionModeActive()) { //restore action mode
                    actionMode = adapter.getActionMode();
                }
                actionMode.invalidate();
            } else {
                Intent intent = new Intent(activity, NotificationDetailsActivity.class);
                // The details screen receives the notification's id and subject under KEY_ID and
                // KEY_NAME.
                intent.putExtra("KEY_ID", adapter.getNotification(position).getNotificationId());
                intent.putExtra("KEY_NAME", adapter.getNotification(position).getNotificationSubject());
                startActivity(intent);
            }
        }
    }

    /**
     * Shared by onItemLongClick and the adapter. While selection is active it colours the status
     * bar, swaps in the option menu and disables pull-to-refresh.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            setStatusBarColor3(R.color.orange_700);
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.client_menu_notification_option, menu);
            swipeRefreshManager.getmSwipeRefreshLayout().setEnabled(false);
            inActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Share is enabled only when the adapter reports a selected position; -1 means nothing
            // is selected.
            menu.findItem(R.id.menu_notif_share).setEnabled(adapter.getSelectedPosition() != -1);
            return true;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_notif_share) {
                presenter.shareNotification(adapter.getSelectedItem());
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The status bar colour is restored only on Lollipop and later; setStatusBarColor3
            // also checks the version itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStatusBarColor3(R.color.primary_dark);
            }
            // This guard makes the reset run once. It also clears the adapter's flag, so
            // onDestroyView does not try to finish this mode again.
            if (inActionMode) {
                inActionMode = false;
                adapter.setActionModeActive(false);
                adapter.notifyDataSetChanged();
            }
            swipeRefreshManager.getmSwipeRefreshLayout().setEnabled(true);
        }
    };

    public void setStatusBarColor3(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, color));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press outside action mode selects that row and starts action mode. The mode is
        // stored both here and in the adapter. Returning true consumes the press, so no click
        // follows.
        if (!inActionMode) {
            adapter.toggleSelection(position);
            actionMode = activity.startSupportActionMode(actionModeCallback);
            adapter.setActionModeActive(true);
            adapter.setActionMode(actionMode);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An action mode that is still open when the view goes away is finished. Finishing it runs
        // onDestroyActionMode, which restores the status bar colour and pull-to-refresh.
        if (adapter.isActionModeActive()) {
            actionMode = adapter.getActionMode();
            actionMode.finish();
        }
    }
}
