/*
 * Lists the log entries of one device, identified by the KEY_ID argument, with pull-to-refresh,
 * filtering, search and adding notes. A DeviceLogPresenter fetches and filters the entries and
 * calls back through ItemPageView. In those callbacks, setSelectedIndex builds the filter dialog,
 * clearItems opens the search screen, onRefresh hides the list and showTitle shows a snack bar.
 * The logs list backs the adapter, and filteredLogs keeps the last full load for search.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.LogEntry;
import com.galmerio.kfs.client.presenter.DeviceLogPresenter;
import com.galmerio.kfs.client.ui.activities.AddNoteActivity;
import com.galmerio.kfs.client.ui.activities.SearchDeviceLogActivity;
import com.galmerio.kfs.client.ui.adapter.LogListAdapter;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.view.ItemPageView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceLogsFragment extends BaseFragment
	implements ItemPageView, FabClickListener {
	private PermissionActivity activity;
	private ListView listView;
	private LogListAdapter adapter;
	/**
	 * The list the adapter displays. It is always refilled in place.
	 */
	private List<LogEntry> logs;
	/**
	 * A copy of the last full load from showItems. appendItems leaves it alone, and the search
	 * menu item passes it to saveLogs.
	 */
	private List<LogEntry> filteredLogs;
	private String deviceId;
	private DeviceLogPresenter presenter;
	private View emptyView;
	private SwipeRefreshLayoutManager swipeRefreshManager;
	/**
	 * True when a refresh starts while a non-zero filter type is set. It makes showItems run that
	 * filter again on the new data.
	 */
	private boolean refreshing;

	public static DeviceLogsFragment newInstance() {
		return new DeviceLogsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		deviceId = "";
		if(getArguments() != null)
			deviceId = getArguments().getString("KEY_ID");
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_device_logs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews sets activity, so it must run before the presenter is built with it.
		initViews(view);
		presenter = new DeviceLogPresenter(this, activity);

		logs = new ArrayList<>();
		filteredLogs = new ArrayList<>();
		adapter = new LogListAdapter(getActivity(), logs);
		listView.setAdapter(adapter);

		presenter.requestLogs(deviceId);
		swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The flag is computed before the reload so showItems knows whether to filter the
				// result.
				refreshing = presenter.getFilterType() != 0;
				swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
				presenter.requestLogs(deviceId);
			}
		});
		swipeRefreshManager.setOnChildScrollUp(listView, R.id.empty_logs_list_view);
	}

	public void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.device_logs);
		emptyView = view.findViewById(R.id.empty_logs_list_view);

		activity = (PermissionActivity) getActivity();
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
		swipeRefreshManager = new SwipeRefreshLayoutManager(activity, swipeRefreshLayout);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_device_logs, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.id_filter:
				// Both items fall through to the superclass result instead of returning true.
				presenter.reapplyFilter();
				break;
			case R.id.id_search_device_logs:
				presenter.saveLogs(filteredLogs);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showProgress() {
		Dialog.showProgressDialog(activity, "");
	}

	@Override
	public void dismissProgress() {
		Dialog.dismissProgressDialog();
	}

	@Override
	public void showTitle(String title) {
		// The message is shown only while the fragment's user-visible hint is set.
		if(getUserVisibleHint()) {
			SnackBar.createSnackBar(activity, title, getString(R.string.OK_BUTTON), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}, ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
		}
	}

	@Override
	public void setSelectedIndex(int selectedIndex) {
		// The filter type currently in effect is preselected. A choice is sent to applyFilter and
		// the dialog closes.
		AlertDialog.Builder filterMenu = new AlertDialog.Builder(activity);
		filterMenu.setTitle(R.string.DEVICE_LOG_FILTER);
		filterMenu.setSingleChoiceItems(R.array.device_logs_filter_list, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				presenter.applyFilter(which);
				dialog.dismiss();
			}
		});
		filterMenu.create().show();
	}

	@Override
	public void showItems(List<LogEntry> logs) {
		listView.setVisibility(View.VISIBLE);
		listView.setEmptyView(emptyView);

		filteredLogs.clear();
		this.logs.clear();
		filteredLogs.addAll(logs);
		this.logs.addAll(logs);

		// A filtered refresh goes back through applyFilter. Otherwise the adapter just redraws the
		// unfiltered list.
		if(refreshing)
			presenter.applyFilter(presenter.getFilterType());
		else
			adapter.notifyDataSetChanged();
	}

	@Override
	public void appendItems(List<LogEntry> adds) {
		listView.setVisibility(View.VISIBLE);
		listView.setEmptyView(emptyView);
		logs.clear();
		logs.addAll(adds);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Only hides the list. No data is cleared here.
		listView.setVisibility(View.GONE);
	}

	@Override
	public void clearItems() {
		// Opens the device-log search screen.
		startActivity(new Intent(activity, SearchDeviceLogActivity.class));
	}

	@Override
	public void onFabClick() {
		Intent intent = new Intent(activity, AddNoteActivity.class);
		intent.putExtra("KEY_ID", deviceId);
		// Request code 1 and result code 1 together reload the logs in onActivityResult after a
		// note is added.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 &&
				resultCode == 1) {
			presenter.requestLogs(deviceId);
		}
	}
}
