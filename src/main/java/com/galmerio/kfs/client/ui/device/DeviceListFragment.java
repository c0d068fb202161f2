/*
 * Shows devices in an expandable list grouped by heading, and lets the user pick several devices
 * to change their management status, archive them or retrieve snapshots. A DevicePresenter loads
 * and filters the data and calls back through the GroupedPickerView methods, such as showNames,
 * showGrouped and showGroupedWithOrder. Those methods always refill the collections handed to
 * DeviceListAdapter2 in place and never replace them. Each selection is tracked in three places
 * that must stay in step: the selected flag on each DeviceInfo2, the checked positions of the list
 * view, and the adapter's per-status counts. The action mode callback reads those counts to set
 * its title and to enable its menu items.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.GroupTreeStateRequest;
import com.galmerio.kfs.client.model2.DeviceState;
import com.galmerio.kfs.client.presenter.DevicePresenter;
import com.galmerio.kfs.client.ui.activities.DeviceInformationActivity;
import com.galmerio.kfs.client.ui.activities.FilterDevicesActivity;
import com.galmerio.kfs.client.ui.adapter.DeviceListAdapter2;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.GroupedPickerView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class DeviceListFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener,
		GroupedPickerView {
	/**
	 * Cast from getActivity() in initViews, so the host must be a PermissionActivity. It supplies
	 * the fragment manager, the action mode and the context for dialogs.
	 */
	private PermissionActivity activity;
	/**
	 * Holds this fragment so the anonymous action mode callback can pass it to
	 * presenter.showStatusDialog, because inside the callback the keyword this means the callback.
	 */
	private DeviceListFragment fragment;

	private DevicePresenter presenter;
	private ExpandableListView deviceListView;
	private TextView groupNameView;

	private DeviceListAdapter2 adapter;
	/**
	 * The devices currently on screen, possibly filtered, keyed by group name. This same map
	 * instance is given to the adapter and to the presenter's status and snapshot calls.
	 */
	private HashMap<String, List<DeviceInfo2>> devicesByGroup;
	private List<String> groupNames;
	private View rootView,emptyView;
	/**
	 * The group tree state that createFilter puts into each request. Nothing in this class changes
	 * it.
	 */
	private int defaultFilterType = 3;
    private FabAnimator listDecorator;
	private SwipeRefreshLayoutManager swipeRefreshManager;
	private ActionMode actionMode;
	private Bundle arguments;
	private List<DeviceInfo2> selectedDevices;
	/**
	 * A value of -1 means no filter on that dimension. Both are set from the filter screen's
	 * result in onActivityResult.
	 */
	private int filterManagementStatus, filterDeviceStatus;
	/**
	 * When true, showGrouped runs the stored filter over freshly loaded data instead of showing it
	 * raw. It is recomputed on every swipe refresh from the two filter statuses.
	 */
	private boolean filtering;
	/**
	 * Set when the change-status dialog is opened and cleared once the action mode has been
	 * destroyed or a status is picked. While it is
	 * true, onDestroyActionMode leaves the selection flags alone, so they are still set when
	 * applyManagementStatus receives devicesByGroup.
	 */
	private boolean statusChangePending = false;

	/**
	 * Unfiltered copies of the last load. A new filter from the filter screen always starts from
	 * these, so successive filters do not narrow each other.
	 */
	private HashMap<String, List<DeviceInfo2>> originalDevicesByGroup;
	private List<String> originalGroupNames;
    /**
     * True from the first long press until the action mode is destroyed. It switches a child tap
     * from opening device details to toggling selection.
     */
    private boolean inActionMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.client_layout_device_list_fragment, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before inflating, so only this screen's filter and
		// search items remain.
		menu.clear();
		inflater.inflate(R.menu.client_menu_device_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int menuItemId = item.getItemId();
		switch (menuItemId) {
		case R.id.menu_device_filter:						
			Intent intent = new Intent(getActivity(), FilterDevicesActivity.class);
			// Request code 300 is matched in onActivityResult together with result code 400 to
			// read the chosen filter.
			startActivityForResult(intent, 300);
			return true;
		case R.id.menu_search:
			// Passes every device from the last showGrouped call. The field stays unset until the
			// first grouped load arrives.
			return presenter.showSearchDevice(activity.getSupportFragmentManager(), this, selectedDevices);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The adapter is built on empty collections before loadDeviceList is called, so later results
	 * only need to fill those same collections for the list to show them.
	 */
	public void initViews(View rootView) {
		groupNameView = (TextView) rootView.findViewById(R.id.tv_group_name);

		emptyView = rootView.findViewById(R.id.empty_device_list_view);
		deviceListView = (ExpandableListView) rootView.findViewById(R.id.lv_device_list);
		deviceListView.setOnChildClickListener(this);
		deviceListView.setOnItemLongClickListener(this);

		activity = (PermissionActivity) getActivity();
		fragment = this;

		presenter = new DevicePresenter(this, activity, this);
		new ActionBarNavigator(activity).selectItem(2);

        listDecorator = new FabAnimator(activity);
		listDecorator.initFab();
		// The floating action button is created but kept hidden on this screen.
		listDecorator.toggleFab(View.GONE);

		devicesByGroup = new HashMap<String, List<DeviceInfo2>>();
		groupNames = new ArrayList<String>();

		originalDevicesByGroup = new HashMap<String, List<DeviceInfo2>>();
		originalGroupNames = new ArrayList<String>();

		adapter = new DeviceListAdapter2(activity, groupNames, devicesByGroup);
		deviceListView.setAdapter(adapter);

		// Both values start at -1, meaning no filter is applied yet.
		filterManagementStatus = -1;
		filterDeviceStatus = -1;
		filtering = false;

		arguments = getArguments();

		presenter.loadDeviceList();

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		swipeRefreshManager = new SwipeRefreshLayoutManager(activity, swipeRefreshLayout);
		swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
            {
                // stop the refresh animation right away
                swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);

                // A pull is ignored while devices are being selected, so a reload cannot replace
                // the devices that carry the selection flags.
                if(adapter.isActionModeActive())
                    return;

                // Any status other than -1 means a filter is active, so the reload result is
                // filtered again in showGrouped.
                if(filterManagementStatus == -1 && filterDeviceStatus == -1)
                    filtering = false;
                else
                    filtering = true;

				presenter.loadDeviceList();
			}
		});

		swipeRefreshManager.getmSwipeRefreshLayout().setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View childView) {
				// When the empty view is showing, this returns false so pull-to-refresh still
				// works with no list to scroll.
				if(swipeRefreshLayout.findViewById(R.id.empty_device_list_view).getVisibility() == View.VISIBLE) {
					return false;
				}
				// The list counts as the top only when the first row is fully in view, which
				// allows a refresh.
				return deviceListView.canScrollVertically(-1);
			}
		});

	}

	/**
	 * Returns the bundle captured in initViews. It is null if the fragment was created without
	 * arguments.
	 */
	public Bundle getArgumentsBundle() {
		return arguments;
	}

	/**
	 * Creates the group tree state request with the default filter type.
	 *
	 * @return the device filter
	 */
	public GroupTreeStateRequest createFilter() {
		GroupTreeStateRequest title = new GroupTreeStateRequest();
		title.setGroupTreeState(defaultFilterType);
		return title;
	}

    /**
     * In action mode a tap toggles the device and moves the adapter's selected count by one: with
     * 2 selected, tapping an unselected managed device calls updateStatusCount(3, MANAGED, true).
     * Outside action mode the tap opens device details. It always returns true so the list does no
     * default click handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View childView, int groupPosition, int childPosition, long id) {
        if(childView != null){
            DeviceInfo2 device = adapter.getChildItem(groupPosition, childPosition);

            if(inActionMode){
                // The tapped row's views are restyled directly, so the whole list is not redrawn.
                ImageView deviceIcon = (ImageView) childView.findViewById(R.id.iv_device_icon);
                RelativeLayout deviceRow = (RelativeLayout) childView.findViewById(R.id.checkable_relative_layout);
                boolean isChecked = false;
                int count = adapter.getSelectedCount();

                if(device.isSelected()){
                    isChecked = false;
                    device.setSelected(isChecked);
                    adapter.applySelectionStyle(deviceIcon, deviceRow, isChecked);
                    adapter.updateStatusCount(count-1, DeviceState.fromCode(device.getManagementStatus()), isChecked);
                }else{
                    isChecked = true;
                    device.setSelected(isChecked);
                    adapter.applySelectionStyle(deviceIcon, deviceRow, isChecked);
                    adapter.updateStatusCount(count+1, DeviceState.fromCode(device.getManagementStatus()), isChecked);
                }

                // Only devices whose status type is a monitoring status change the adapter's
                // monitoring tally.
                setDeviceChecked(isChecked, device);
                String mGroupNames = groupNames.get(groupPosition);
                devicesByGroup.get(mGroupNames).set(childPosition, device);
                // Whenever the adapter reports action mode as active, the field is taken from the
                // adapter's ActionMode, so both refer to the same instance.
                if(actionMode == null || adapter.isActionModeActive()){
                    actionMode = adapter.getActionMode();
                }
                actionMode.invalidate();

            }else{
                Intent intent = new Intent(getActivity(), DeviceInformationActivity.class);
                intent.putExtra("KEY_ID", device.getDeviceId());
                intent.putExtra("KEY_NAME", device.getSerialNumber());
                // The online, managed and pending flags are worked out from status codes by
                // DeviceStatusHelper. KEY_NAME carries the serial number.
                intent.putExtra("KEY_DEVICE_IS_ONLINE", DeviceStatusHelper.isOnlineStatus(device.getStatusType()));
                intent.putExtra("KEY_DEVICE_IS_MANAGED", DeviceStatusHelper.isManagedStatus(device.getManagementStatus()));
                intent.putExtra("KEY_DEVICE_IS_PENDING", DeviceStatusHelper.isPendingStatus(device.getManagementStatus()));

                startActivity(intent);
            }
        }

        return true;
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only child rows react. A long press on a group header does nothing, but still returns
        // true. The flat position i is used to test the row type, and the group and child indexes
        // are unpacked from l.
        if (ExpandableListView.getPackedPositionType(deviceListView.getExpandableListPosition(i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final int childPosition = ExpandableListView.getPackedPositionChild(l);
			final int groupPosition = ExpandableListView.getPackedPositionGroup(l);

            // The first long press selects this device and starts action mode if the adapter has
            // none. Each later long press selects all devices, or clears all of them if every
            // device is already selected.
            if(!inActionMode) {
                inActionMode = true;

				DeviceInfo2 device = adapter.getChildItem(groupPosition, childPosition);
				device.setSelected(true);
				String groupName = groupNames.get(groupPosition);
				devicesByGroup.get(groupName).set(childPosition, device);

				deviceListView.setItemChecked(i, true);
				int count = adapter.getSelectedCount();
				// The count before this device is added becomes the new total, so 0 selected
				// becomes 1.
				adapter.updateStatusCount(count+1, DeviceState.fromCode(device.getManagementStatus()), true);

				setDeviceChecked(true, device);

				if(!adapter.isActionModeActive()){
					// The new ActionMode is registered with the adapter, so taps and long presses
					// later reuse the same instance.
					actionMode = activity.startSupportActionMode(actionModeCallback);
					adapter.setActionModeActive(true);
					adapter.setActionMode(actionMode);
				}
			} else {
                if (adapter.areAllSelected())
                    setAllChecked(false);
                else
                    setAllChecked(true);
            }

			if(actionMode == null || adapter.isActionModeActive()){
				actionMode = adapter.getActionMode();
			}
			actionMode.invalidate();
		}
		return true;
	}

	/**
	 * Order matters: the selected count is set first (the total child count, or 0). Every device
	 * flag, checked row and status tally is then updated. notifyDataSetInvalidated redraws last.
	 */
	public void setAllChecked(boolean checked) {
		int deviceCount = setCheckedPosition(checked, 0);
		setItemsChecked(checked, deviceCount);
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Positions are counted as each group's header followed by its children when it is expanded.
	 * With groups A (2 devices) and B (1) both expanded, A's header is 0, its devices 1 and 2, B's
	 * header 3 and B's device 4.
	 * Headers are always unchecked.
	 */
	private void setItemsChecked(boolean checked, int deviceCount) {
		int position = 0;
		int groupPosition = 0;
		for(String groupName : groupNames) {
			boolean expanded = deviceListView.isGroupExpanded(groupPosition++);
			deviceListView.setItemChecked(position, false);
			position++;

			List<DeviceInfo2> deviceList = devicesByGroup.get(groupName);
			for(ListIterator<DeviceInfo2> itr = deviceList.listIterator(); itr.hasNext(); ) {
				DeviceInfo2 device = itr.next();
				device.setSelected(checked);
				if(expanded)
					deviceListView.setItemChecked(position, checked);
				// Every device receives the same deviceCount, which is the total for the whole
				// list, not a running index.
				setDeviceCheckedInAdapter(checked, deviceCount, device);
				setDeviceChecked(checked, device);
				if(expanded)
					position++;
			}
		}
	}


	private void setDeviceChecked(boolean checked, DeviceInfo2 device) {
		if(DeviceStatusHelper.isMonitoringStatus(device.getStatusType())) {
			adapter.updateFlaggedCount(device.getStatusType(), checked);
		}
	}

	/**
	 * Archived and managed tallies change only when selecting. The unmanaged tally changes on both
	 * select and deselect. Other states are not touched here.
	 */
	private void setDeviceCheckedInAdapter(boolean checked, int deviceCount, DeviceInfo2 device) {
		if(DeviceState.fromCode(device.getManagementStatus()) == DeviceState.ARCHIVED && checked) {
			adapter.updateStatusCount(deviceCount, DeviceState.ARCHIVED, checked);
		} else if(DeviceState.fromCode(device.getManagementStatus()) == DeviceState.MANAGED && checked) {
			adapter.updateStatusCount(deviceCount, DeviceState.MANAGED, checked);
		} else if(DeviceState.fromCode(device.getManagementStatus()) == DeviceState.UNMANAGED) {
			adapter.updateStatusCount(deviceCount, DeviceState.UNMANAGED, checked);
		}
	}

	/**
	 * When checked is true this returns the adapter's total child count, for example 7 for seven
	 * devices. Otherwise it returns the count passed in, which setAllChecked gives as 0. The same
	 * value is stored as the selected count.
	 */
	private int setCheckedPosition(boolean checked, int deviceCount) {
		if(checked) {
			deviceCount = adapter.getTotalChildCount();
			adapter.setSelectedCount(deviceCount);
		} else
			adapter.setSelectedCount(deviceCount);
		return deviceCount;
	}

	/**
	 * Snapshot retrieval is enabled only when at least one managed device is selected, every
	 * selected device is managed, and the adapter has no flagged items.
	 */
	private void updateMenuItem(MenuItem item) {
		if(adapter.getManagedCount() > 0 &&
		adapter.getManagedCount() == adapter.getSelectedCount() &&
		!adapter.hasFlaggedItems())
			item.setEnabled(true);
		else
			item.setEnabled(false);
	}

	/**
	 * The checks run in order and the first match wins. All archived disables both items. All
	 * managed, or all unmanaged, enables both. Any "other" state disables both. Any pending state
	 * enables only change-status. Example: 3 selected with 2 managed and 1 pending enables
	 * change-status and disables archive. With nothing selected, the empty-string resource is used
	 * in place of the count.
	 */
	private void updateActionModeTitle(ActionMode actionMode, MenuItem changeStatusItem, MenuItem archiveItem) {
		if(adapter.getSelectedCount() > 0) {
			if(adapter.getArchivedCount() == adapter.getSelectedCount()) {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, false, false);
			} else if(adapter.getManagedCount() == adapter.getSelectedCount()) {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, true, true);
			} else if(adapter.getUnmanagedCount() == adapter.getSelectedCount()) {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, true, true);
			} else if(adapter.getOtherCount() != 0) {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, false, false);
			} else if(adapter.getPendingCount() != 0) {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, true, false);
			} else {
				actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
				setMenuItemsEnabled(changeStatusItem, archiveItem, true, true);
			}
		} else {
			actionMode.setTitle(getString(R.string.EMPTY_STRING));
			setMenuItemsEnabled(changeStatusItem, archiveItem, false, false);
		}
	}

	private void setMenuItemsEnabled(MenuItem changeStatusItem, MenuItem archiveItem, boolean menuChangeStatus, boolean menuArchive) {
		changeStatusItem.setEnabled(menuChangeStatus);
		archiveItem.setEnabled(menuArchive);
	}

	/**
	 * onCreateActionMode colours the status bar and disables swipe refresh. onPrepareActionMode
	 * recomputes the title and item states from the adapter counts. onDestroyActionMode undoes
	 * both and, unless a status change is pending, clears the selection.
	 */
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			setStatusBarColor2(R.color.orange_700);
			MenuInflater menuInflater = activity.getMenuInflater();
			menuInflater.inflate(R.menu.client_menu_device_options, menu);
            inActionMode = true;
			swipeRefreshManager.getmSwipeRefreshLayout().setEnabled(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem changeStatusItem = menu.findItem(R.id.menu_change_status);
			MenuItem archiveItem = menu.findItem(R.id.status_archived);
			MenuItem retrieveSnapshotItem = menu.findItem(R.id.menu_retrieved_snapshot);

			updateActionModeTitle(mode, changeStatusItem, archiveItem);
			updateMenuItem(retrieveSnapshotItem);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			switch (id){
				case R.id.menu_change_status:
					// The flag is set before the dialog appears, because onDestroyActionMode
					// checks it before deciding whether to clear the selection.
					statusChangePending = true;
					presenter.showDialogIfCurrent(activity.getSupportFragmentManager(), fragment, createStatusDialog());
					break;
				case R.id.menu_retrieved_snapshot:
					// The whole map is passed, and each device's selected flag marks which ones
					// the action applies to.
					presenter.retrieveSnapshots(devicesByGroup);
					break;
				case R.id.status_archived:
					presenter.requestStatusUpdate(groupNames, devicesByGroup, DeviceState.ARCHIVED);
					break;
			}
			// Runs for every clicked item, including ids not handled above.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				setStatusBarColor2(R.color.primary_dark);

            inActionMode = false;
			adapter.setActionModeActive(inActionMode);
			// Resets the adapter's status counts, with no state given.
			adapter.updateStatusCount(0, null, false);
			if(!statusChangePending)
				setAllChecked(false);
			statusChangePending = false;

			swipeRefreshManager.getmSwipeRefreshLayout().setEnabled(true);
		}
	};

	/**
	 * Does nothing below Lollipop, because Window.setStatusBarColor exists only from API 21.
	 */
	public void setStatusBarColor2(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, color));
		}
	}

	@Override
	public void showProgress() {
		Dialog.showProgressDialog(activity, "");
	}

	@Override
	public void dismissProgress() {
		Dialog.dismissProgressDialog();
	}

	/**
	 * Updates both the displayed names and the unfiltered copy.
	 */
	@Override
	public void showNames(List<String> groupNames) {
		this.groupNames.clear();
		this.groupNames.addAll(groupNames);

		this.originalGroupNames.clear();
		this.originalGroupNames.addAll(groupNames);
	}

	/**
	 * The parameter shadows the field, so filterDevices below receives the freshly loaded map.
	 * Both the displayed map and the unfiltered map are refilled from it.
	 */
	@Override
	public void showGrouped(HashMap<String, List<DeviceInfo2>> devicesByGroup) {
		deviceListView.setVisibility(View.VISIBLE);

		this.devicesByGroup.clear();
		this.devicesByGroup.putAll(devicesByGroup);

		this.originalDevicesByGroup.clear();
		this.originalDevicesByGroup.putAll(devicesByGroup);

		selectedDevices = new ArrayList<>();
		// Built in groupNames order, so showNames must already have run for this load.
		selectedDevices.addAll(presenter.getDevicesForGroups(groupNames, this.devicesByGroup));

		deviceListView.setEmptyView(emptyView);

		if(filtering)
			presenter.filterDevices(filterManagementStatus, filterDeviceStatus, devicesByGroup);
		else
			adapter.notifyDataSetChanged();

		// The adapter is given the callback, activity and list again on every load.
		adapter.setSelectionSources(actionModeCallback, activity, deviceListView);
	}

	@Override
	public void showMessage(String message) {
		// The OK action's listener runs no code of its own.
		SnackBar.createSnackBar(activity, message, getString(R.string.OK_BUTTON), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}, ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
	}

	@Override
	public void showError(String message) {
		// Errors are shown in the group-name label, not in a snack bar.
		groupNameView.setText(message);
		groupNameView.setVisibility(View.VISIBLE);
	}

	@Override
	public void openIntent(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void startForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 is never started directly in this class. It can only arrive through
		// startForResult.
		if(requestCode == 100 && resultCode == 200) {
			if(data.getExtras() != null) {
				String message = data.getStringExtra("RETRIEVED_SNAPSHOT_MESSAGE");
				showMessage(message);
			}
		}

		if(requestCode == 300 && resultCode == 400) {
			if(data.getExtras() != null) {
				filterManagementStatus = data.getIntExtra("KEY_FILTER_MANAGEMENT_STATUS", -1);
				filterDeviceStatus = data.getIntExtra("KEY_FILTER_DEVICE_STATUS", -1);
				// Filters the unfiltered map, not the displayed one.
				presenter.filterDevices(filterManagementStatus, filterDeviceStatus, originalDevicesByGroup);
			}
		}
	}

	@Override
	public void clearList() {
		// Only hides the list. The collections keep their contents.
		deviceListView.setVisibility(View.GONE);
	}

	/**
	 * Updates only the displayed collections and leaves the unfiltered copies, so the next filter
	 * still starts from the full load.
	 */
	@Override
	public void showGroupedWithOrder(HashMap<String, List<DeviceInfo2>> devicesByGroup,
									List<String> groupNames) {
		deviceListView.setVisibility(View.VISIBLE);
		deviceListView.setEmptyView(emptyView);

		this.groupNames.clear();
		this.groupNames.addAll(groupNames);

		this.devicesByGroup.clear();
		this.devicesByGroup.putAll(devicesByGroup);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The ActionMode is used only when the adapter reports one as active, and it is the
		// adapter's own instance rather than the field.
		if(adapter.isActionModeActive()){
			actionMode = adapter.getActionMode();
			actionMode.finish();
		}
	}

	/**
	 * The choice list comes from a string array, with item 0 preselected. Picking an entry applies
	 * status index which to the selected devices and then clears statusChangePending. The dialog
	 * is returned unshown, for showStatusDialog to use.
	 */
	private AlertDialog createStatusDialog() {
		String[] statuses = getResources().getStringArray(R.array.client_device_management_status_list);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle(R.string.CHANGE_MANAGEMENT_STATUS);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				statusChangePending = false;
				setAllChecked(false);
			}
		});
		dialog.setSingleChoiceItems(statuses, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				presenter.applyManagementStatus(which, groupNames, devicesByGroup);
				dialogInterface.dismiss();
				statusChangePending = false;
			}
		});

		return dialog.create();
	}
}
