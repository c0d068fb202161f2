/*
 * Shows the saved setting files as a list and lets the user view, search, delete or open them
 * against a connected device. Files come from the SettingFiles singleton through
 * reloadSettingFiles, which refreshes settingFiles and the ConfigurationListAdapter. Tapping a row
 * opens a details dialog, and its button starts MModeListScreen for that file. A long press starts
 * a multi-select action mode whose callback is shared with the adapter and deletes through a
 * confirmation dialog. The FAB is shown only when getAvailableDevices finds a usable device, and
 * it fills the devices field that openMfpDevice later indexes. All setup is skipped when
 * permissions are missing, so most fields can stay null.
 */
package com.galmerio.kfs.ui.screens;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.SettingFiles;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileAttributes;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.ui.components.ConfigurationListAdapter;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.util.SerializationUtils;
import com.galmerio.kfs.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

public class ConfigurationsScreen extends Fragment 
					implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FabClickListener, ConfigurationListAdapter.OnSwipeDeleteConfigurationListener, NavDrawerMainActivity.OnBackDeviceListScreenListener {

	/**
	 * Hosting activity, cast directly, so this fragment must be attached to a BaseScreen or
	 * onCreateView throws ClassCastException.
	 */
	private BaseScreen baseScreen;
	private Context context;
	private FabAnimator fabController;
	/**
	 * Stays null when permissions were missing at creation; onDestroyView checks for this.
	 */
	protected ConfigurationListAdapter listAdapter;
	private MultiSelectListView listView;
	private SearchViewActionBar searchViewActionBar;
	private View rootView;
	/**
	 * Captured in onCreateActionMode before tinting and written back in onDestroyActionMode.
	 */
	private int savedStatusBarColor;
	/**
	 * True from action-mode creation until its destruction; it switches row taps between toggling
	 * a selection and opening the details dialog.
	 */
	private boolean multiSelectMode = false;
	private Vector<File> settingFiles = new Vector<File>();
	private ActionMode actionMode;
	private ConfigurationListAdapter.OnSwipeDeleteConfigurationListener swipeDeleteListener;
	/**
	 * Snapshot taken in onFabClick; openMfpDevice indexes it with the dialog position, so its
	 * order must match the labels built there.
	 */
	private Vector<BugReport> devices = new Vector<BugReport>();
	/**
	 * Set by onBackDeviceListScreen and consumed by the next onResume, which then skips its
	 * refresh.
	 */
	private boolean returnedFromDeviceList;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_nav_setting_file_list, container, false);
		baseScreen = (BaseScreen) getActivity();
		
		// Without permissions only the inflated layout is returned and nothing is wired, so later
		// callbacks repeat this check before using the fields.
		if (baseScreen.allRequiredPermissionsGranted()) {
			this.setHasOptionsMenu(true);
			context = getActivity();
			// Published globally; ConfigureSettingsScreen closes itself when this is still null.
			AppState.appContext = context;
			
			// Set Navigation Drawer's action bar
			NavDrawerItemFragmentActionBar ab = new NavDrawerItemFragmentActionBar(baseScreen);
			ab.setActionBar(3);
			
			swipeDeleteListener = this;
			listView = (MultiSelectListView) rootView.findViewById(R.id.listView);
			// The fragment passes itself as the swipe listener, so swiping a row ends in
			// onSwipeDeleteConfiguration.
			listAdapter = new ConfigurationListAdapter(baseScreen, listView, swipeDeleteListener);
			listView.setEmptyView(rootView.findViewById(R.id.emptyView));
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setAdapter(listAdapter);
			listAdapter.setMultiSelectSupport(true);
			// The adapter gets the same callback so that an action mode it starts behaves like one
			// started here.
			listAdapter.setContextMenuCallback(actionModeCallback);
	
			searchViewActionBar = new SearchViewActionBar(baseScreen);
			fabController = new FabAnimator(baseScreen);
			fabController.initFab();
			
			// The list is loaded before the FAB decision so the screen is filled even when no
			// device is found.
			reloadSettingFiles();
			
			// Only show the FAB if there are paired or connected devices
			if (!getAvailableDevices().isEmpty()) {
				fabController.toggleFab(View.VISIBLE);
			} else {
				fabController.toggleFab(View.GONE);
			}
			
		}
		
		return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
		
		if (baseScreen.allRequiredPermissionsGranted()) {
			// After onBackDeviceListScreen sets this flag, the next resume skips the reload and the
			// FAB refresh, and the flag is cleared for later resumes.
			boolean skipRefresh = returnedFromDeviceList;
			returnedFromDeviceList = false;
			if (!skipRefresh) {
				// Set Navigation Drawer's action bar
				NavDrawerItemFragmentActionBar ab = new NavDrawerItemFragmentActionBar(baseScreen);
				ab.setActionBar(3);
				reloadSettingFiles();
				// The FAB stays hidden while the selection action mode is shown, even when devices
				// are available.
				if (!listAdapter.isContextMenuShown && !getAvailableDevices().isEmpty()) {
					fabController.toggleFab(View.VISIBLE);
				} else {
					fabController.toggleFab(View.GONE);
				}
			}
		}
	}

	// *************************** /
	// * Fragment Override Methods */
	// *************************** /
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (listAdapter != null) {
			actionMode = listAdapter.getActionMode();
			// Finishing the mode runs onDestroyActionMode, which restores the status bar colour
			// and clears the selection.
			if (listAdapter.getIsContextMenuShown() && actionMode != null) {
				actionMode.finish();
			}
		}
	}

	// options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clearing first keeps repeated inflations from stacking duplicate items.
		menu.clear();
		baseScreen.getMenuInflater().inflate(R.menu.menu_setting_file_list, menu);
		
		MenuItem searchViewItem = menu.findItem(R.id.search);
		// Null when permissions were missing, in which case the search item gets no listeners.
		if (searchViewActionBar != null) {
			searchViewActionBar.setSearchViewActionBar(searchViewItem);
			MenuItemCompat.setOnActionExpandListener(searchViewItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					fabController.toggleFab(View.GONE);
					return true;  // KEEP IT TO TRUE OR IT DOESN'T OPEN !!
				}
	
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// A search replaces the list with matches, so collapsing reloads the full list
					// and re-evaluates the FAB.
					reloadSettingFiles();
					
					// Only show the FAB if there are paired or connected devices
					if (!getAvailableDevices().isEmpty()) {
						fabController.toggleFab(View.VISIBLE);
					}
					
					baseScreen.supportInvalidateOptionsMenu();
					return true;  // OR FALSE IF YOU DIDN'T WANT IT TO CLOSE!
				}
			});
			searchViewActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false means no live filtering; the list changes only on submit.
					return false;
				}
			
				@Override
				public boolean onQueryTextSubmit(String query) {
					// An empty query is ignored and the current list stays shown.
					if (!query.isEmpty()) {
						settingFiles = SettingFiles.getInstance(context).searchFiles(query);
						listAdapter.setFiles(settingFiles);
						listAdapter.notifyDataSetChanged();
						
						if (settingFiles.isEmpty()) {
							View v = ConfigurationsScreen.this.getView();
							v.findViewById(R.id.emptyView).setVisibility(View.GONE);
						}
						
					} 
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes the whole hosting activity rather than going back within it.
				baseScreen.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//private methods
	/**
	 * Method to check the current available devices 
	 * @return <code>Vector</code> of available devices
	 */
	private Vector<BugReport> getAvailableDevices() {
		// Null on hardware without Bluetooth; Bluetooth entries count as available just when an
		// adapter exists, without checking pairing or connection.
		BluetoothAdapter myBTAdapter = BluetoothAdapter.getDefaultAdapter();

		Vector<BugReport> availableDevices = new Vector<BugReport>();
		Vector<BugReport> allDevices = null;

		//Check for previously added MFP Devices
		MfpDeviceHandler mfpDeviceHdlr = MfpDeviceHandler.getInstance(context);
		
		//Get ALL MFP Device List
		if (baseScreen.allRequiredPermissionsGranted()) {
			// Without permissions allDevices stays null and an empty vector is returned.
			allDevices = mfpDeviceHdlr.getAllDevices();
		}

		if (allDevices != null) {
			for (BugReport mfpDevice: allDevices) {
				// Example: stored Bluetooth, USB and Wi-Fi entries on a phone with Bluetooth, no
				// USB device attached and no Wi-Fi Direct link give a result holding only the
				// Bluetooth entry.
				if (mfpDevice.getConnectionType() == BugReport.ConnectionType.BT && myBTAdapter != null) {
					availableDevices.add(mfpDevice); 
				} else {
					if (mfpDevice.getConnectionType() == BugReport.ConnectionType.USB) {
						// A new connector is built for each USB entry, and the entry counts only
						// if it reports an attached device.
						UsbConnector usb = new UsbConnector(baseScreen);
						if (usb.getDevice() != null) {
							availableDevices.add(mfpDevice); 
						}
					} else if (mfpDevice.getConnectionType() == BugReport.ConnectionType.WIFI) {
						// check if Wi-Fi Direct is connected
						if(SessionHelper.checkWifiDirect(baseScreen.getApplicationContext())) {
							availableDevices.add(mfpDevice);
						}
					}
				}
			}
		}

		return availableDevices;
	}
	
	// ******************* /
	// * Multi select mode */
	// ******************* /
	/**
	 *  Callback for View.OnLongClickListener of the ListView items
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// The first long press enters multi-select with the pressed row checked; later long
		// presses toggle select-all, e.g. with 5 rows and 2 checked all 5 become checked, and with
		// all 5 checked all are cleared.
		if (!multiSelectMode) {
			multiSelectMode = true;
			listView.setItemChecked(position, true);
			// Guards against a second action mode when the adapter already shows one.
			if (!listAdapter.getIsContextMenuShown()) {
				actionMode = baseScreen.startSupportActionMode(actionModeCallback);
				listAdapter.setShownContextMenu(true);
				listAdapter.setActionMode(actionMode);
			}
		} else {
			if (listView.getCheckedCount() == listView.getCount()) {
				setAllItemSelection(false);
			} else {
				setAllItemSelection(true);
			}
		}

		// Prefers the adapter's action mode whenever its menu is shown, so the invalidate below
		// reaches the mode that is on screen.
		if (actionMode == null || listAdapter.getIsContextMenuShown()) {
			actionMode = listAdapter.getActionMode();
		}
		
		// Invalidating runs onPrepareActionMode, which updates the count title and enables or
		// disables delete.
		actionMode.invalidate();
		
		return true;	// Must always be set to true (consume the long click callback!)
	}
	
	/**
	 * Callback for OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (view != null) {
			if (multiSelectMode) {
				ImageView imageView = (ImageView) view.findViewById(R.id.settingFileAvatarIcon);
				
				// The icon mirrors the row's checked state after the tap: a check mark when
				// selected, the file icon otherwise.
				if (listView.isItemChecked(position)) {
					imageView.setImageResource(R.drawable.ic_check_white_24dp);
				} else {
					imageView.setImageResource(R.drawable.ic_config_settings_file_24dp);
				}
				if (actionMode == null || listAdapter.getIsContextMenuShown()) {
					actionMode = listAdapter.getActionMode();
				}
				
				actionMode.invalidate();
				
			} else {
				//Check to prevent launch more than one activity after a long press
				listView.setEnabled(false); 
				//Turn off list item highlight effect
				listView.setItemChecked(position, false); 
				
				// Rows are File objects because the adapter is fed from settingFiles.
				File settingFile = (File) listView.getItemAtPosition(position);
				// The list is enabled again only from the dialog's view-file button or its cancel
				// listener.
				showSettingFileDetails(settingFile);
			}
		}
	}
	
	/**
	 * Method to select ALl checkboxes of the list view items
	 * @param all
	 */
	public void setAllItemSelection(boolean all) {
		
		if (all) {
			listView.selectAll();
		} else {
			listView.unselectAll();
		}
		
		// Notifying redraws the rows so their icons follow the new check states.
		listAdapter.notifyDataSetChanged();
	}
	
	private void reloadSettingFiles() {
		// A full reload replaces any search result held in settingFiles.
		settingFiles = SettingFiles.getInstance(context).listSubdirectoryFiles();
		// Sorting and the adapter update run on the UI thread because reloads are also triggered
		// from dialog callbacks.
		baseScreen.runOnUiThread(new Runnable() {
			public void run() {
				// Files sort by File.compareTo, which orders them by path name.
				Collections.sort(settingFiles); 
				listAdapter.setFiles(settingFiles);
				listAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Deletes each file through FileHandler by path; no result is checked and the list is not
	 * refreshed here.
	 */
	private void deleteSettingFiles(Vector<File> files) {
		for (File file : files) {
			String filePath = file.getPath();
			FileHandler.deleteFile(context, filePath);
		}
	}
	
	/**
	 * Drives the selection action bar; it is shared with the adapter through
	 * setContextMenuCallback.
	 */
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Save the status bar color and tint it while the action mode is shown
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				savedStatusBarColor = baseScreen.getWindow().getStatusBarColor();
				baseScreen.getWindow().setStatusBarColor(ContextCompat.getColor(baseScreen, R.color.orange_700));
			}
			
			// The FAB stays hidden while selecting and returns in onDestroyActionMode only if
			// devices are available.
			fabController.toggleFab(View.GONE);
			baseScreen.getMenuInflater().inflate(R.menu.menu_setting_file_options, menu);
			multiSelectMode = true; 
			return true;  
		}
		
		 @Override  
	     public boolean onPrepareActionMode(ActionMode mode, Menu menu) {  

			 MenuItem item3 = menu.findItem(R.id.deleteSettingFile);
			 // The delete button is enabled once at least one item is selected
			 if (listView.getCheckedCount() <= 0) { 
				 item3.setEnabled(false);  
				 mode.setTitle(getString(R.string.EMPTY_STRING));  
			 } else { 
				 item3.setEnabled(true);  
				 mode.setTitle(String.valueOf(listView.getCheckedCount()));  
			 }  
			 return true;  
	     }  

		 
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			Vector<File> checkedFiles = new Vector<File>();
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			
			// Positions missing from the sparse array read as false, so only checked rows are
			// collected.
			for (int i = 0; i < listView.getCount(); i++) {
				if (checked.get(i)) {
					checkedFiles.add((File) listAdapter.getItem(i));
				}
			}
			
			if (item.getItemId() == R.id.deleteSettingFile) {
				
				// Deletion waits for confirmation, but the mode is finished at once for every
				// item; the checked files were already copied, so clearing the selection does not
				// affect them.
				confirmDeleteSettingFiles(checkedFiles);
			}
			
			mode.finish();
			return true;
		}
			
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Restore default status bar color
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				baseScreen.getWindow().setStatusBarColor(savedStatusBarColor);
			}
					
			if(!getAvailableDevices().isEmpty()) {
				fabController.toggleFab(View.VISIBLE);
			}
			
			multiSelectMode = false;
			listAdapter.setShownContextMenu(false);
			// Clearing every check and reloading leaves the list as it was before multi-select.
			setAllItemSelection(false);
			
			reloadSettingFiles();
		}

	};
	
	/**
	 * The template is loaded on the calling thread, then its fields fill the details view and the
	 * dialog is shown on the UI thread.
	 */
	private void showSettingFileDetails(final File settingFile) {
		showProgressDialog();
		
		final FileAttributes attributes = MaintenanceRequest2.loadTemplate(context, settingFile.getAbsolutePath());
		LayoutInflater inflater = baseScreen.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.layout_setting_file_details, null);
		
		//Instantiate model name value
		TextView modelName = (TextView) dialogView.findViewById(R.id.txtModel);
		modelName.setText(attributes.getProductName());
	
		//Instantiate instantiate setting file name value
		TextView filename = (TextView) dialogView.findViewById(R.id.txtSettingFile);
		filename.setText(attributes.getFileName());
		
		//Instantiate date created value
		TextView datetime = (TextView) dialogView.findViewById(R.id.txtDate);
		String currentDate = attributes.getDate();
		datetime.setText(DeviceInfo.formatDate(currentDate, context));
		
		// Instantiate modified by value
		TextView modifiedBy = (TextView) dialogView.findViewById(R.id.txtModifiedBy);
		modifiedBy.setText(attributes.getUsername());
	
		//Instantiate description value
		TextView description = (TextView) dialogView.findViewById(R.id.txtDescription); 
		description.setText(attributes.getDescription());
	
		baseScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
				// The view-file button passes the file path with PREVIOUS_SCREEN set to 1, while
				// openMfpDevice uses 2 for device sessions.
				android.support.v7.app.AlertDialog dialog = Dialog.createDialogForView(baseScreen, dialogView, R.string.MM_TITLE_CONFIGURATION_DETAILS, R.string.MM_BUTTON_VIEW_FILE, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// create an Intent to take you over to a new activity
						Intent intent = new Intent(baseScreen, MModeListScreen.class);
					
						// set the previous screen as the Saved Configuration_Screen
						intent.putExtra("PREVIOUS_SCREEN", 1);
						intent.putExtra("TITLE", attributes.getFileName());
						intent.putExtra("DESCRIPTION", attributes.getDescription());
						intent.putExtra("SETTING_FILE_PATH", settingFile.getAbsolutePath());
					
						baseScreen.startActivity(intent);
						listView.setEnabled(true);
					}
				});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listView.setEnabled(true);
					}
				});
				dialog.show();
		}});
		
		// Dismissal runs right after the dialog is posted, not after the user closes it.
		dismissProgressDialog();
	}
	
	private void showDeviceList(final String[] deviceList) {
		baseScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// The tapped index is passed to openMfpDevice, which looks it up in devices.
				android.support.v7.app.AlertDialog dialog = Dialog.createListDialog(baseScreen, R.string.MM_TITLE_SELECT_DEVICE, deviceList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						//Check if connection should be initialized  
						boolean connected = SessionHelper.isNetworkAvailable(); 
						// With a network available the device opens directly; otherwise it opens
						// only if ensureSession returns true.
						if (!connected ? SessionHelper.ensureSession(baseScreen.getApplicationContext(), baseScreen) : true) {
							openMfpDevice(which);
						}
					}
				});
				dialog.show();
			}
		});
	}
	
	private void openMfpDevice(int position) {
		// create an Intent to take you over to a new activity
		Intent intent = new Intent(baseScreen, MModeListScreen.class);
		
		intent.putExtra("PREVIOUS_SCREEN", 2);

		// put the String to pass to the Next Activity
		String serializedBugReport = null;
		// If serialization throws, the trace is printed and the extra is still put as null.
		try {
			serializedBugReport = SerializationUtils.serialize(devices.elementAt(position));
		} catch (IOException e) {
			e.printStackTrace();
		}
		intent.putExtra("MFP_DEVICE", serializedBugReport);
		intent.putExtra("TITLE", devices.elementAt(position).getUserName());

		
		// make the transition
		startActivity(intent);
	}
	
	private void showProgressDialog() {
		baseScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showProgressDialog(baseScreen, R.string.USER_LOGIN_MESSAGE_WAIT_LOGGING_OUT);
			}
		});
	}
	
	private void showMessage(final String message) {
		baseScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.promptMe(baseScreen, message, R.string.STATUS_OK_BUTTON, null);
			}
		});
	}
	
	private void dismissProgressDialog() {
		Dialog.dismissProgressDialog();
	}
	
	/**
	 * Asks before deleting; a positive answer deletes every file in the vector and reloads, and
	 * the negative button has no listener.
	 */
	private void confirmDeleteSettingFiles(final Vector<File> files) {
		baseScreen.runOnUiThread(new Runnable() {
			public void run() {
				Dialog.questionMe(baseScreen, R.string.MM_DELETE_CONFIGURATION, R.string.MENU_DELETE, R.string.MENU_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteSettingFiles(files);
						reloadSettingFiles();
					}
				}, null);
			}
		});
	}
	
	@Override
	public void onFabClick() {
		
		if (!getAvailableDevices().isEmpty()) {
			
			// The list is fetched again here and stored, so openMfpDevice resolves dialog
			// positions against this snapshot.
			devices = getAvailableDevices();
			
			String[] deviceList = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				BugReport device = devices.elementAt(i);
				// Labels are "osVersion userName" in the same order as devices, keeping dialog
				// index and vector index aligned.
				deviceList[i] =  device.getOsVersion() + " " +  device.getUserName();
			}


			showDeviceList(deviceList);
		} else {
			// With no available device the user only gets an inactive-device message.
			showMessage(baseScreen.getString(R.string.DEVICE_INACTIVE));
		}
	}
	
	@Override
	public void onBackDeviceListScreen() {
		returnedFromDeviceList = true;
	}
	
	@Override
	public void onSwipeDeleteConfiguration(File settingFile) {
		// This local vector shadows the field, so a swipe delete leaves the shown list unchanged
		// until the reload after confirmation; a null file does nothing.
		Vector<File> settingFiles = new Vector<File>();
		if (settingFile != null) {
			settingFiles.add(settingFile);
			confirmDeleteSettingFiles(settingFiles);
		}
	}
	
}
