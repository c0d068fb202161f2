/*
 * Shows a device's snapshot list, filled by a SnapshotPresenter that calls back through the
 * FolderView methods here. Two lists are kept: snapshots holds the full result of the last fetch
 * and drives the menu, filtering and search, while entries is the list handed to the adapter,
 * which appendFolderItems can replace without touching snapshots. A long press starts a support
 * action mode whose callback tracks checked rows and drives the edit-description action; a plain
 * tap opens a preview. Filter and description screens both report back through onActivityResult
 * with request code 0, and the host must be a PermissionActivity that implements UiCallback.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.listeners.UiCallback;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.client.presenter.SnapshotPresenter;
import com.galmerio.kfs.client.ui.activities.EditDescriptionActivity;
import com.galmerio.kfs.client.ui.activities.FilterSnapshotActivity;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotSettingsActivity;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotSettingsAutomaticActivity;
import com.galmerio.kfs.client.ui.activities.SearchSnapshotActivity;
import com.galmerio.kfs.client.ui.activities.SnapshotPreviewActivity;
import com.galmerio.kfs.client.ui.adapter.SnapshotAdapter;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.view.FolderView;
import com.galmerio.kfs.ui.components.CheckableRelativeLayout;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class SnapshotListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FolderView, FabClickListener{

    private MultiSelectListView listView;
    private TextView serialView;
    private SnapshotPresenter presenter;
    private PermissionActivity activity;
    /**
     * Rows shown by the adapter; this list object is the one passed to SnapshotAdapter in
     * initViews, so later updates clear and refill it in place.
     */
    private List<SnapshotInfo> entries;
    /**
     * Full result of the last fetch; showFolderItems refills it, appendFolderItems leaves it as
     * is, and the menu, filter and search all read it.
     */
    private List<SnapshotInfo> snapshots;
    /**
     * Read once from the arguments in onCreate; it gates the on-demand USB menu item and the
     * progress callback at the end of initViews.
     */
    private boolean deviceOnline;
    private SnapshotAdapter adapter;
    private View emptyView;
    /**
     * Filter choice returned by FilterSnapshotActivity in onActivityResult; reset in initViews.
     */
    private int filterType;
    private int filterMethod;
    /**
     * Set only by the swipe-refresh listener; showFolderItems uses it to choose between reapplying
     * the filter and showing the raw list.
     */
    private boolean filterActive;
    private ActionMode actionMode;

    /**
     * Fragment-side selection flag kept next to the adapter's own flag; onItemClick and
     * onItemLongClick branch on this one.
     */
    private boolean actionModeActive = false;
    private SwipeRefreshLayoutManager refreshManager;
    /**
     * Status bar colour saved when the action mode starts on API 21 and later, put back when the
     * mode ends.
     */
    private int savedStatusBarColor;
    /**
     * Host callback set in onAttach; initViews uses it, which works because onAttach always runs
     * before the view is created.
     */
    private UiCallback listener;

    public SnapshotListFragment() {
    }

    public static SnapshotListFragment newInstance(Bundle bundle) {
        SnapshotListFragment fragment = new SnapshotListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // getBoolean gives false when the key is missing from the arguments.
        deviceOnline = getArguments().getBoolean("KEY_DEVICE_IS_ONLINE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_fragment_snapshot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Runs after initViews so snapshots exists by the time onPrepareOptionsMenu reads it.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes this fragment's menu replace whatever the menu already held instead
        // of adding to it.
        menu.clear();
        inflater.inflate(R.menu.client_menu_snapshot_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        switch (item.getItemId()) {
            case R.id.menu_on_demand_usb:
                confirmDownloadOnDemand();
                break;
            case R.id.menu_automated_setting:
                i = new Intent(activity, RetrieveSnapshotSettingsAutomaticActivity.class);
                i.putExtra("KEY_ID", getArguments().getString("KEY_ID"));
                startActivity(i);
                break;
            case R.id.menu_snapshot_filter:
                i = new Intent(activity, FilterSnapshotActivity.class);
                // The result comes back in onActivityResult, which branches on the result code
                // because request code 0 is also used for description editing.
                startActivityForResult(i, 0);
                break;
            case R.id.menu_snapshot_search:
                // SearchSnapshotActivity gets no extras, so the full unfiltered list is handed
                // over through SnapshotHelper before it starts.
                SnapshotHelper.getInstance().saveSnapshotList(activity, snapshots);
                startActivity(new Intent(getActivity(), SearchSnapshotActivity.class));
                break;
            case R.id.menu_retrieved_setting:
                i = new Intent(activity, RetrieveSnapshotSettingsActivity.class);
                startActivity(i);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.menu_snapshot_search);
        MenuItem filterItem = menu.findItem(R.id.menu_snapshot_filter);

        // On-demand USB log retrieval can only be chosen while the device is online.
        menu.findItem(R.id.menu_on_demand_usb).setEnabled(deviceOnline);

        // Search and filter are hidden while the full list is empty; showFolderItems invalidates
        // the menu after each fetch so this check runs again.
        if (searchItem != null) {
            searchItem.setVisible(!snapshots.isEmpty());
        }
        if (filterItem != null) {
            filterItem.setVisible(!snapshots.isEmpty());
        }
    }

    public void initViews(View v) {
        listView = (MultiSelectListView) v.findViewById(R.id.lv_snapshot_list);
        serialView = (TextView) v.findViewById(R.id.tv_device_serial);
        emptyView = v.findViewById(R.id.empty_snapshot_list_view);
        SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        // The host is cast to PermissionActivity here, so a host of any other type throws
        // ClassCastException.
        activity = (PermissionActivity) getActivity();
        entries = new ArrayList<>();
        snapshots = new ArrayList<>();
        adapter = new SnapshotAdapter(activity, entries, listView);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        adapter.setActionModeCallback(actionModeCallback);
        // Carries the fragment flag into the new adapter, which is false unless a selection was
        // active on this instance.
        adapter.setActionModeActive(actionModeActive);

        // -1 means no filter has been chosen yet
        filterType = -1;
        filterMethod = -1;
        filterActive = false;

        presenter = new SnapshotPresenter(activity, this);
        // The first fetch uses the same arguments as every later refetch.
        presenter.fetchSnapshotList(getArguments());

        refreshManager = new SwipeRefreshLayoutManager(activity, mSwipeLayout);

        refreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh turns filtering on if either value was chosen; for example
                // filterMethod 2 with filterType -1 gives true, so the fetched list is filtered
                // again in showFolderItems.
                filterActive = filterMethod != -1 || filterType != -1;
                // The swipe spinner is stopped at once rather than when the fetch finishes.
                refreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                presenter.fetchSnapshotList(getArguments());
            }
        });

        refreshManager.setOnChildScrollUp(listView, R.id.empty_snapshot_list_view);

        // Online devices show progress and hand this fragment to the host through onResult;
        // offline ones hide the progress indicator.
        if (deviceOnline) {
            listener.onProgress(View.VISIBLE);
            listener.onResult(this);
        }else{
            listener.onProgress(View.GONE);
        }
    }

    @Override
    public void showFolderItems(List<SnapshotInfo> entries) {
        // Makes the list visible again after onRefreshStart hid it, and attaches the empty view so
        // zero results show the empty message.
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        this.entries.clear();
        this.entries.addAll(entries);
        this.snapshots.clear();
        this.snapshots.addAll(entries);
        activity.supportInvalidateOptionsMenu();

        // With a filter active the refill is passed to filterSnapshots against the full list
        // instead of being shown unfiltered.
        if (filterActive) {
            presenter.filterSnapshots(snapshots, filterMethod, filterType);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void appendFolderItems(List<SnapshotInfo> entries) {
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        // Only the displayed rows are replaced; snapshots keeps the full set, so a later filter or
        // search still starts from everything fetched.
        this.entries.clear();
        this.entries.addAll(entries);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshStart() {
        activity.supportInvalidateOptionsMenu();
        // Both views are hidden so neither stale rows nor the empty message show while reloading.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showFolderName(String name) {
        serialView.setText(name);
    }

    @Override
    public void onRefreshEnd() {
        // Paired with onSelectionStart, which dismisses this dialog.
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void onSelectionStart() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showFolderPath(String path) {
        // -2: the snackbar stays until dismissed
        SnackBar.createSnackBar(activity, path, getString(R.string.OK_BUTTON), new View.OnClickListener() {
            // The click handler is empty, so the OK action does nothing beyond the snackbar's own
            // handling.
            @Override
            public void onClick(View view) {
            }
        }, ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
    }

    @Override
    public void onSelectionEnd() {
        // Request code 0 sends this result through the same onActivityResult branch as the filter
        // screen.
        startActivityForResult(new Intent(getActivity(), EditDescriptionActivity.class), 0);
    }

    @Override
    public void hideProgress() {
        // Hiding progress triggers a fresh fetch with the fragment arguments.
        presenter.fetchSnapshotList(getArguments());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 with data applies a filter to the full list, with missing extras read as 0;
        // result 2 refetches; any other result, including a cancel, changes nothing.
        if (requestCode == 0) {
            switch (resultCode) {
                case 1:
                    if (data != null) {
                        filterMethod = data.getIntExtra("KEY_FILTER_TYPE", 0);
                        filterType = data.getIntExtra("KEY_FILTER_METHOD", 0);
                        presenter.filterSnapshots(snapshots, filterMethod, filterType);
                    }
                    break;
                case 2:
                    presenter.fetchSnapshotList(getArguments());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * One callback object serves both the adapter and startSupportActionMode; it mirrors the
     * mode's state into actionModeActive and the adapter flag.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            // getStatusBarColor and setStatusBarColor exist only from API 21, hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedStatusBarColor = activity.getWindow().getStatusBarColor();
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.orange_700));
            }

            activity.getMenuInflater().inflate(R.menu.client_menu_snapshot_selected, menu);

            actionModeActive = true;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // With 0 rows checked both actions are disabled; with 1 both are enabled; with 2 or
            // more download stays enabled but edit is disabled, since editing needs a single row.
            if (listView.getCheckedCount() <= 0) {
                menu.findItem(R.id.menu_download).setEnabled(false);
                menu.findItem(R.id.menu_edit_description).setEnabled(false);
                actionMode.setTitle(getString(R.string.EMPTY_STRING));
            } else {
                menu.findItem(R.id.menu_edit_description).setEnabled(listView.getCheckedCount() == 1);
                menu.findItem(R.id.menu_download).setEnabled(true);
                actionMode.setTitle(String.valueOf(listView.getCheckedCount()));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_edit_description:
                    // Editing acts on exactly one checked row; getCheckedPosition turns it into an
                    // index into entries, the displayed list.
                    if (listView.getCheckedCount() == 1) {
                        int itemPosition = getCheckedPosition();
                        SnapshotInfo entry = entries.get(itemPosition);

                        if (entry != null) {
                            presenter.openSnapshot(entry);
                            // Selection state is reset here by the same steps onDestroyActionMode
                            // performs.
                            actionModeActive = false;
                            adapter.setActionModeActive(false);
                            setAllChecked(false);
                            actionMode.finish();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Puts back the colour saved in onCreateActionMode and clears selection state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(savedStatusBarColor);
            }
            actionModeActive = false;
            adapter.setActionModeActive(false);
            setAllChecked(false);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            // In selection mode a tap changes row checks instead of opening the snapshot.
            if (actionModeActive) {
                CheckableRelativeLayout crlCheckable = (CheckableRelativeLayout) view
                        .findViewById(R.id.checkable_relative_layout);
                // The row's current checked state chooses its background colour and is written
                // back as is.
                if (listView.isItemChecked(position)) {
                    crlCheckable
                            .setBackgroundColor(ContextCompat.getColor(activity, R.color.listView_item_checked));
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, false);
                    crlCheckable.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                }

                // The adapter's action mode is taken whenever the field is unset or the adapter
                // reports a mode active.
                if (actionMode == null || adapter.isActionModeActive()) {
                    actionMode = adapter.getActionMode();
                }

                adapter.notifyDataSetChanged();
                actionMode.invalidate();
            } else {
                // Outside selection mode the position is looked up in entries, so the preview
                // opens the snapshot of the row actually shown.
                openPreview(entries.get(position).getSnapshotId());
                setAllChecked(false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // The first long press enters selection mode with the pressed row checked; a new support
        // action mode is started only when the adapter has none, and the adapter is given that
        // mode.
        if (!actionModeActive) {
            adapter.setActionModeCallback(actionModeCallback);
            actionModeActive = true;
            listView.setItemChecked(position, true);

            if (!adapter.isActionModeActive()) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
                adapter.setActionMode(actionMode);
                adapter.setActionModeActive(true);
            }
        } else {
            // Later long presses toggle select-all: with 5 of 5 rows checked everything is
            // cleared, with 3 of 5 every row becomes checked.
            if (listView.getCheckedCount() == listView.getCount()) {
                setAllChecked(false);
            } else {
                setAllChecked(true);
            }
        }

        if (actionMode == null || adapter.isActionModeActive()) {
            actionMode = adapter.getActionMode();
        }

            actionMode.invalidate();

        // Returning true consumes the long press, so the list does not also deliver an item click
        // for it.
        return true;
    }

    /**
     * Checks or clears every row, then notifies the adapter so row backgrounds are redrawn.
     */
    public void setAllChecked(boolean isChecked) {
        if (isChecked) {
            listView.selectAll();
        } else {
            listView.unselectAll();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the single checked index, or 0 when none or several rows are checked; with only row
     * 3 checked it returns 3, so callers check for exactly one first.
     */
    public int getCheckedPosition() {
        int position = 0;

        if (listView.getCheckedCount() == 1) {
            for (int j = 0; j < listView.getCount(); j++) {
                if (listView.isItemChecked(j)) {
                    return j;
                }
            }
        }
        return position;
    }

    /**
     * The preview activity receives only the snapshot id under KEY_ID.
     */
    private void openPreview(String id) {
        Intent openPreviewIntent = new Intent(activity, SnapshotPreviewActivity.class);
        openPreviewIntent.putExtra("KEY_ID", id);
        startActivity(openPreviewIntent);
    }

    /**
     * Asks before starting an on-demand USB log; only the positive button starts it, using the
     * fragment arguments, and the negative button just dismisses.
     */
    private void confirmDownloadOnDemand() {
        Dialog.questionMe(activity, R.string.ONDEMAND_USB_LOG_CONFIRMATION, R.string.STATUS_OK_BUTTON, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.startOnDemandUsbLog(getArguments());
                        break;
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        }).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement UiCallback, since initViews calls the listener set here.
        setListener((UiCallback) context);
    }

    private void setListener(UiCallback listener) {
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFabClick() {
        // presenter is null until initViews runs, so a FAB press before then is ignored.
        if (presenter != null) {
            presenter.retrieveSnapshot();
        }
    }
}
