/*
 * Lists firmware package zip files found in the internal and SD card download folders, and reads
 * each package's metadata either from cached preferences or from a FW_package.xml entry inside the
 * zip. A scan runs in two stages. ScanPackagesTask lists the files on a background thread and
 * publishes each one with a shared CountDownLatch. For each file, the UI thread starts a
 * LoadPackageTask that adds the parsed package to the adapter and counts the latch down. When the
 * latch reaches zero, the scan sorts the adapter by date and snapshots it into packages, which
 * search and the rescan check reuse. When the activity's intent action is SELECT_MODE, the screen
 * becomes a single-choice picker that feeds CreateDirectFirmwareTaskScreen; otherwise a long press
 * opens a contextual action mode for deleting several packages.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.ui.components.PackageListAdapter;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves as its own listener for list clicks, long clicks, the FAB, swipe deletes and returning
 * from the device list, so all these callbacks share the fields below.
 */
public class NavDrawerFirmwarePackages extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, FabClickListener, PackageListAdapter.OnSwipeDeletePackageListener,
		NavDrawerMainActivity.OnBackDeviceListScreenListener
{
	/**
	 * Entry-name fragment looked for inside each zip; any entry whose name contains it is parsed
	 * as the package descriptor.
	 */
	public static final String			FW_PACKAGE_XML			= "FW_package.xml";
	/**
	 * Used both as the intent action that switches the screen into single-choice mode and as the
	 * extra key under which the chosen package's path is passed on.
	 */
	public static final String			SELECT_MODE				= "SELECT_MODE";
	private AlertDialog					detailsDialog;
	private TextView					packageVersionView;
	private TextView					packageTypeView;
	private TextView					dateView;
	private TextView					descriptionView;
	private TextView					publisherView;
	private TextView					releaseTypeView;

	/**
	 * Last scan started; it stays null until the first scan, and needsRescan treats null as a
	 * reason to scan.
	 */
	private NavDrawerFirmwarePackages.ScanPackagesTask	scanTask;
	/**
	 * Package list from the last finished scan; search filters it and collapsing the search view
	 * restores it.
	 */
	private List<ClientInfo>		packages				= new ArrayList<ClientInfo>();
	private PackageListAdapter	  packageAdapter;
	private ActionMode				actionMode			= null;

	private MultiSelectListView	 packageListView;
	/**
	 * True while the contextual action mode is open; item taps then only refresh icons and the
	 * title instead of opening details.
	 */
	private boolean				 contextMenuActive		= false;
	private Context				 context;
	private BaseScreen activity;
	private View					rootView;

	private FabAnimator			 fabController;
	/**
	 * Status bar color saved on entering action mode on API 21+ and written back when the mode
	 * ends.
	 */
	private int					 savedStatusBarColor;
	private SearchViewActionBar	 searchViewActionBar;
	private PackageListAdapter.OnSwipeDeletePackageListener	swipeDeleteListener;
	private FilenameFilter			  fileFilter;
	public static List<String>	 storedFilenameList		= new ArrayList<String>();
	/**
	 * Set by onBackDeviceListScreen so that the next onResume skips its refresh once.
	 */
	private boolean				 returnedFromDeviceList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.layout_nav_drawer_firmware_packages, container, false);
		context = getActivity();
		activity = (BaseScreen) getActivity();

		// Without permissions, no views are wired here; onResume does the same setup later,
		// because packageAdapter is still null then.
		if (activity.allRequiredPermissionsGranted()) {
			initListView();
			setHasOptionsMenu(true);
			setupActionBar();
			initDetailsDialog();
			createFileFilter();
		}

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The flag is read and then cleared, so only the first resume after returning from the
		// device list skips the refresh.
		boolean skipRefresh = returnedFromDeviceList;
		returnedFromDeviceList = false;
		if (activity.allRequiredPermissionsGranted() && !skipRefresh) {
			// A null adapter means onCreateView ran without permissions, so the setup it skipped
			// happens now.
			if (packageAdapter == null) {
				initListView();
				setHasOptionsMenu(true);
				initDetailsDialog();
				createFileFilter();
			}
			AppState.appContext = context;
			setupActionBar();

			// The FAB stays hidden while the adapter reports its contextual menu as shown, so it
			// cannot overlap the action mode.
			if (!packageAdapter.isContextMenuShown) {
				fabController.toggleFab(View.VISIBLE);
			} else {
				fabController.toggleFab(View.GONE);
			}
			
			// A running scan fills the adapter itself; starting another or resetting the list now
			// would race with it.
			if (isScanRunning()) {
				return;
			}
			
			// When the disk still matches the cached list, that list is shown again without
			// opening any zip.
			if (needsRescan()) {
				startScan();
			} else {
				packageAdapter.setPackages(packages);
			}
		}
	}

	private boolean isScanRunning()
	{
		boolean running = false;
		// Pending and finished tasks both count as not running; only the RUNNING status blocks a
		// new scan.
		if (scanTask != null) {
			running = scanTask.getStatus().equals(AsyncTask.Status.RUNNING);
		}

		return running;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		// The menu is cleared first so that rebuilding it through supportInvalidateOptionsMenu
		// does not duplicate items.
		menu.clear();
		activity.getMenuInflater().inflate(R.menu.menu_firmware_packages, menu);

		// The Next item is used only for picking a package, so it is hidden outside select mode.
		if (!isSelectMode()) {
			MenuItem fwPackagesNext = menu.findItem(R.id.fwPackagesNext);
			fwPackagesNext.setVisible(false);
		}

		final MenuItem searchItem = menu.findItem(R.id.search);
		// searchViewActionBar is created in initListView, so no search behaviour is wired until
		// permissions were granted.
		if (searchViewActionBar != null) {
			searchViewActionBar.setSearchViewActionBar(searchItem);

			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					// Expanding search hides the FAB and every other menu item, leaving only the
					// search field.
					fabController.toggleFab(View.GONE);
					hideOtherMenuItems(menu, searchItem);
					searchViewActionBar.setmSearchViewVisibility(false);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Collapsing restores the full cached list and rebuilds the menu, which brings
					// back the items hidden on expand.
					packageListView.setEmptyView(rootView.findViewById(R.id.fwPackagesEmptyView));
					packageAdapter.setPackages(packages);
					fabController.toggleFab(View.VISIBLE);
					activity.supportInvalidateOptionsMenu();
					return true;
				}
			});

			// Filtering happens only on submit; onQueryTextChange returns false, so typing alone
			// changes nothing here.
			searchViewActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					Vector<String> fileNames;

					// Matching ignores case and checks the name, then the display name, then each
					// supported action. For example, "Boot" matches an action "bootloader.bin";
					// the break adds that package only once.
					if (packages != null && !query.isEmpty()) {
						List<ClientInfo> searchedPackage = new ArrayList<ClientInfo>();

						query = query.toLowerCase();
						for (ClientInfo clientInfo : packages) {
							if (clientInfo.getName().toLowerCase().contains(query)
								|| clientInfo.getDisplayName().toLowerCase().contains(query)) {
								searchedPackage.add(clientInfo);
							} else {
								fileNames = clientInfo.getSupportedActions();

								if (!fileNames.isEmpty()) {
									for (String fileName : fileNames) {
										if (fileName.toLowerCase().contains(query)) {
											searchedPackage.add(clientInfo);
											break;
										}
									}
								}
							}
						}

						if (!searchedPackage.isEmpty()) {
							packageListView.setEmptyView(rootView.findViewById(R.id.fwPackagesEmptyView));
						} else {
							packageListView.setEmptyView(null);
						}

						packageAdapter.setPackages(searchedPackage);
					}

					return true;
				}

				@Override
				public boolean onQueryTextChange(String query)
				{
					return false;
				}
			});
		}
	}

	private void hideOtherMenuItems(Menu menu, MenuItem currentMenuItem)
	{
		// Items are compared by identity, so only the exact search item stays visible.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem != currentMenuItem) {
				menuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		// Next stays disabled until at least one row is checked. This keeps getFirstCheckedPackage
		// from returning its empty placeholder when Next is chosen.
		MenuItem cancel = menu.findItem(R.id.fwPackagesNext);
		if (activity.allRequiredPermissionsGranted() && cancel != null) {
			cancel.setEnabled((packageListView.getCheckedCount() == 0) ? false : true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The home button closes the whole hosting activity, not just this fragment.
		switch (item.getItemId()) {
			case android.R.id.home:
				activity.finish();
				break;

			case R.id.fwPackagesNext:
				// The chosen package's notes, which onPackageLoaded sets to the zip's absolute
				// path, travel as the SELECT_MODE extra. The package object itself is handed over
				// through a static field.
				Intent intent = new Intent(activity, CreateDirectFirmwareTaskScreen.class);
				ClientInfo p = getFirstCheckedPackage();
				intent.putExtra(SELECT_MODE, p.getNotes());
				CreateDirectFirmwareTaskScreen.mPackage = p;
				activity.setResult(Activity.RESULT_OK, intent);
				startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupActionBar()
	{
		new NavDrawerItemFragmentActionBar(activity).setActionBar(4);
	}

	private void initListView()
	{
		packageListView = (MultiSelectListView) rootView.findViewById(R.id.firmwarePackagesListView);
		swipeDeleteListener = this;
		// The fragment registers itself for swipe deletes, so a swipe goes through the same
		// confirmation as the action-mode delete.
		packageAdapter = new PackageListAdapter(activity, packageListView, swipeDeleteListener);
		// The adapter is told about select mode so it can render rows for single choice.
		packageAdapter.setFWUpgradeSelectMode(isSelectMode());

		packageListView.setOnItemClickListener(this);
		packageListView.setOnItemLongClickListener(this);
		packageListView.setAdapter(packageAdapter);

		// The adapter gets the same callback, so an action mode it starts behaves like one started
		// by a long press here.
		packageAdapter.setContextMenuCallback(actionModeCallback);
		searchViewActionBar = new SearchViewActionBar(activity);
		fabController = new FabAnimator(activity);
		fabController.initFab();
	}

	private void initDetailsDialog()
	{
		// The dialog is built once and reused; showPackageDetails only rewrites its six text views
		// before showing it.
		View dialogLayout = activity.getLayoutInflater().inflate(R.layout.layout_package_details, null);
		String defaultCloseButton = getResources().getString(R.string.STATUS_CLOSE_BUTTON);
		String detailsLabel = getResources().getString(R.string.PACKAGE_DETAILS_LABEL);

		packageVersionView = (TextView) dialogLayout.findViewById(R.id.txtPackageVersion);
		packageTypeView = (TextView) dialogLayout.findViewById(R.id.txtPackageType);
		dateView = (TextView) dialogLayout.findViewById(R.id.txtDate);
		descriptionView = (TextView) dialogLayout.findViewById(R.id.txtDescription);
		publisherView = (TextView) dialogLayout.findViewById(R.id.txtPublisher);
		releaseTypeView = (TextView) dialogLayout.findViewById(R.id.txtReleaseType);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogLayout);
		builder.setCancelable(true);

		// A null listener means the close button only dismisses the dialog.
		builder.setPositiveButton(defaultCloseButton, null);

		detailsDialog = builder.create();
		detailsDialog.setTitle(detailsLabel);
	}

	private void startScan()
	{
		// A new task is made on every scan because an AsyncTask instance can execute only once.
		scanTask = new ScanPackagesTask();
		SessionHelper.executeTask(scanTask, new Void[0]);
	}

	@Override
	public void onFabClick()
	{
		// The FAB opens SelectPackageScreen, where new packages are chosen.
		startActivity(new Intent(activity, SelectPackageScreen.class));
	}

	@Override
	public void onBackDeviceListScreen()
	{
		returnedFromDeviceList = true;
	}

	@Override
	public void onSwipeDeletePackage(ClientInfo p)
	{
		// Wraps the swiped package in a one-element list so it shares confirmDeletePackages with
		// the multi-select delete; a null package is ignored.
		List<ClientInfo> packages = new ArrayList<ClientInfo>();
		if (p != null) {
			packages.add(p);
			confirmDeletePackages(packages);
		}
	}

	private void showNoCompatiblePackageDialog()
	{
		// Confirming this prompt finishes the activity, since a picker with no compatible package
		// has nothing to offer.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface p1, int p2)
					{
						activity.finish();
					}
				};
				
				Dialog.promptMe(context, R.string.FIRMWARE_NO_COMPATIBLE_PACKAGE, R.string.STATUS_OK_BUTTON, okListener);
			}
		});
	}

	/**
	 * Internal files come first, then external ones. For example, lengths 2 and 3 give five slots
	 * with the external files at indexes 2 to 4. Neither argument may be null.
	 */
	public File[] concat(File[] file1, File[] file2)
	{
		int aLen = file1.length;
		int bLen = file2.length;
		File[] concatarray = new File[aLen + bLen];
		System.arraycopy(file1, 0, concatarray, 0, aLen);
		System.arraycopy(file2, 0, concatarray, aLen, bLen);

		return concatarray;
	}

	/**
	 * Exact, case-sensitive comparison against every supported action; an empty vector yields
	 * false.
	 */
	private boolean containsPackageFile(ClientInfo packageInfo, String a_FileName)
	{
		Vector<String> packageFiles = packageInfo.getSupportedActions();
		boolean exists = false;

		for (String s_packageFile : packageFiles) {
			if (s_packageFile.equals(a_FileName)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	private void createFileFilter()
	{
		// Accepts readable regular files whose name ends in .zip in any case. "FW.ZIP" passes, but
		// a directory named "x.zip" does not.
		fileFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				File file = new File(dir, name);
				return file.canRead() && file.isFile() && isZipFile(file.getName());
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// In action mode the list view has already toggled the check, so only the avatar icon is
		// swapped to match it.
		if (contextMenuActive) {
			ImageView icon = (ImageView) view.findViewById(R.id.packageAvatarIcon);
			if (packageListView.isItemChecked(position)) {
				icon.setImageResource(R.drawable.ic_check_white_24dp);
			} else {
				icon.setImageResource(R.drawable.ic_package_24dp);
			}

			// The action mode may have been started by the adapter, so its instance is fetched
			// from there. Invalidating reruns onPrepareActionMode, which updates the count title
			// and the delete item.
			if (actionMode == null || packageAdapter.getIsContextMenuShown()) {
				actionMode = packageAdapter.getActionMode();
			}
			actionMode.invalidate();
		} else {
			// Outside action mode a tap opens the details. In select mode the tapped row becomes
			// the only checked one and the menu is rebuilt so Next can enable; otherwise the tap
			// leaves the row unchecked.
			showPackageDetails(packageAdapter.getItem(position));

			if (isSelectMode()) {
				setAllItemSelection(false);
				packageListView.setItemChecked(position, true);
				activity.supportInvalidateOptionsMenu();

			} else {
				packageListView.setItemChecked(position, false);
			}
		}
	}

	@Override
	public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id)
	{
		// In select mode a long press is consumed without starting multi-selection.
		if (isSelectMode()) { return true; }

		// The first long press checks its row and starts action mode unless the adapter already
		// shows one. Later long presses toggle select-all: with 5 of 5 checked all are cleared,
		// with 3 of 5 all are checked.
		if (!contextMenuActive) {
			contextMenuActive = true;
			packageListView.setItemChecked(position, true);

			if (!packageAdapter.getIsContextMenuShown()) {
				actionMode = activity.startSupportActionMode(actionModeCallback);
				packageAdapter.setShownContextMenu(true);
				packageAdapter.setActionMode(actionMode);
			}

		} else {
			if (packageListView.getCheckedCount() == packageListView.getCount()) {
				setAllItemSelection(false);
				activity.supportInvalidateOptionsMenu();
			} else {
				setAllItemSelection(true);
			}
		}

		if (actionMode == null || packageAdapter.getIsContextMenuShown()) {
			actionMode = packageAdapter.getActionMode();
		}
		actionMode.invalidate();
		return true;
	}

	public void setAllItemSelection(boolean isChecked)
	{
		if (isChecked) {
			packageListView.selectAll();
		} else {
			packageListView.unselectAll();
		}

	}

	/**
	 * Shared by the fragment and the adapter; it controls the status bar color and FAB visibility,
	 * and clears the checks when the mode ends.
	 */
	ActionMode.Callback	actionModeCallback	= new ActionMode.Callback()
															  {
																  @Override
																  public boolean onCreateActionMode(
																	  ActionMode actionMode, Menu menu)
																  {
																	  // getStatusBarColor and setStatusBarColor exist only
																	  // from API 21, so older devices keep their color.
																	  if (Build.VERSION.SDK_INT >= 21) {
																		  savedStatusBarColor = activity.getWindow()
																			  .getStatusBarColor();

																		  activity.getWindow().setStatusBarColor(
																			  ContextCompat.getColor(activity,
																				  R.color.orange_700));
																	  }

																	  activity.getMenuInflater().inflate(
																		  R.menu.menu_firmware_packages_contextual, menu);
																	  contextMenuActive = true;
																	  fabController.toggleFab(View.GONE);
																	  return true;
																  }

																  @Override
																  public boolean onPrepareActionMode(
																	  ActionMode actionMode, Menu menu)
																  {
																	  MenuItem fwPackagesContextualItemDelete = menu
																		  .findItem(R.id.firmwarePackagesContextualDelete);

																	  // The title shows the number of checked rows, for
																	  // example "3"; with none checked the delete item is
																	  // disabled.
																	  if (packageListView.getCheckedCount() > 0) {
																		  fwPackagesContextualItemDelete
																			  .setEnabled(true);
																		  actionMode.setTitle(
																			  String.valueOf(packageListView
																				  .getCheckedCount()));

																	  } else {

																		  fwPackagesContextualItemDelete
																			  .setEnabled(false);

																		  actionMode.setTitle(
																			  getString(R.string.EMPTY_STRING));

																	  }

																	  return true;
																  }

																  @Override
																  public boolean onActionItemClicked(
																	  ActionMode actionMode, MenuItem item)
																  {

																	  // The checked packages are collected before finish,
																	  // because onDestroyActionMode clears every check.
																	  // Any item other than delete simply ends the mode.
																	  List<ClientInfo> selectedPackage = getCheckedPackages();
																	  if (item.getItemId() == R.id.firmwarePackagesContextualDelete) {
																		  confirmDeletePackages(selectedPackage);

																	  }
																	  actionMode.finish();
																	  return true;
																  }

																  @Override
																  public void onDestroyActionMode(
																	  ActionMode actionMode)
																  {

																	  // Restores the color saved in onCreateActionMode.
																	  if (Build.VERSION.SDK_INT >= 21) {
																		  activity.getWindow()
																			  .setStatusBarColor(
																				  savedStatusBarColor);
																	  }

																	  fabController.toggleFab(View.VISIBLE);

																	  // The guard makes the reset run once, even if the
																	  // mode is destroyed again.
																	  if (contextMenuActive) {
																		  contextMenuActive = false;
																		  setAllItemSelection(false);
																		  packageAdapter.setShownContextMenu(false);
																	  }
																  }
															  };

	private ClientInfo loadPackageInfo(File a_FileSave)
	{
		ClientInfo clientinfo;
		String s_Filename = a_FileSave.getName();

		// Preferences keyed by file name act as a cache: a hit skips opening the zip, and a miss
		// parses it and stores the result. A null result is not stored here, so an unreadable zip
		// is parsed again on the next scan.
		if (AppPreferences.hasPackageInfo(context, s_Filename)) {
			clientinfo = AppPreferences.loadPackageInfo(context, s_Filename);
		} else {
			clientinfo = readPackageXml(a_FileSave);
			if (clientinfo != null) {
				SelectPackageScreen.savePkgInfoInSharedPref(context, clientinfo);
			}
		}
		return clientinfo;
	}

	private ClientInfo readPackageXml(final File file)
	{
		ClientInfo clientInfo = null;

		FileInputStream fis = null;
		ZipInputStream zipis = null;
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream is = null;

		// Any exception while opening, reading or parsing leaves clientInfo null, which the loader
		// treats as a file that yields no package.
		try {
			fis = new FileInputStream(file);
			zipis = new ZipInputStream(fis);
			ZipEntry ze = null;
			
			// Entries are read in order, and the first whose name contains FW_package.xml wins, so
			// a nested path such as dir/FW_package.xml also matches.
			while ((ze = zipis.getNextEntry()) != null) {
				if (ze != null && ze.getName().contains(FW_PACKAGE_XML)) {

					// The entry size may be unknown (-1) or zero, so fall back to a fixed buffer then.
					byte[] buffer = new byte[ze.getSize() > 0 ? (int) ze.getSize() : 8192];
					int len;
					bos = new ByteArrayOutputStream();
					// ZipInputStream.read returns -1 at the end of the current entry, so only this
					// entry's bytes are collected.
					while ((len = zipis.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}

					byte[] xmlFile = bos.toByteArray();
					is = new ByteArrayInputStream(xmlFile);
					// The first element of the parsed document is taken as the package descriptor.
					clientInfo = XmlMessageCodec.parsePackageInfo((XmlElement) XmlMessageCodec.parseXml(is).firstElement());
					break;
				}
			}

		} catch (Exception e) {
		} finally {
			// Each stream that was opened is closed; errors during closing are ignored.
			try {
				if (fis != null) {
					fis.close();
				}
				if (zipis != null) {
					zipis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}

		return clientInfo;
	}

	private boolean isZipFile(String path)
	{
		// Case-insensitive suffix check on the name alone; directories are rejected by the filter,
		// not here.
		return path.toLowerCase().endsWith(".zip");
	}

	private void showPackageDetails(ClientInfo packageInfo)
	{

		final ClientInfo p = packageInfo;
		Runnable r = new Runnable()
		{
			public void run()
			{
				// The numeric timestamp is turned into a string before formatDate formats it for
				// display.
				String sDate = DeviceInfo.formatDate(String.valueOf(p.getTimestamp()), context);
				String sReleaseType = activity.getReleaseType(p.getDescription());

				packageTypeView.setText(activity.getPackageType(p.getDeviceCode()));
				dateView.setText(sDate);
				packageVersionView.setText(p.getDisplayName());
				descriptionView.setText(p.getServer());
				publisherView.setText(p.getSummary());
				releaseTypeView.setText(sReleaseType);

				// If the dialog is already open, only its texts change; it is not shown a second
				// time.
				if (detailsDialog != null && !detailsDialog.isShowing()) {
					detailsDialog.show();
				}
			}
		};

		activity.runOnUiThread(r);

	}

	private void confirmDeletePackages(final List<ClientInfo> packages)
	{
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Deleting and rescanning happen only on the positive button; the no button has no
				// listener and just closes the prompt.
				Dialog.questionMe(context, R.string.DEVICE_INFO_DELETE_CONFIRMATION, R.string.MENU_DELETE,
					R.string.STATUS_NO_BUTTON, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deletePackages(packages);
							startScan();
						}
					}, null);
			}
		});
	}

	private List<ClientInfo> getCheckedPackages()
	{
		// Walks every position in list order, so the result follows the displayed order; it is
		// empty when nothing is checked.
		List<ClientInfo> packages = new ArrayList<ClientInfo>();
		SparseBooleanArray checked = packageListView.getCheckedItemPositions();

		for (int i = 0; i < packageListView.getCount(); i++) {
			if (checked.get(i)) {
				packages.add(packageAdapter.getItem(i));
			}
		}

		return packages;
	}

	private ClientInfo getFirstCheckedPackage()
	{
		// A blank ClientInfo is returned when no row is checked, so callers never receive null.
		ClientInfo p = new ClientInfo();
		SparseBooleanArray checked = packageListView.getCheckedItemPositions();

		for (int i = 0; i < packageListView.getCount(); i++) {
			if (checked.get(i)) {
				p = packageAdapter.getItem(i);
				break;
			}
		}

		return p;
	}

	private String lastPathSegment(String path)
	{
		// The regex "\\\\" matches one literal backslash. For example, "a\b\pkg.zip" gives
		// "pkg.zip", while a path with forward slashes comes back whole.
		String[] tokens = path.split("\\\\");
		return tokens[tokens.length - 1];
	}

	private void deletePackages(final List<ClientInfo> packages)
	{ 
		String filePath;
	 
		// Each package's notes hold the absolute path of its zip; the adapter is not touched here,
		// and the startScan that follows rebuilds the list from disk.
		for (ClientInfo p : packages) {
			filePath	= p.getNotes();
			FileHandler.deleteFile(context,filePath);
		}
	}
	
	private void showProgress()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				Dialog.showProgressDialog(activity, "");
			}
		};
		activity.runOnUiThread(r);
	}

	private void hideProgress()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				Dialog.dismissProgressDialog();
			}
		};
		activity.runOnUiThread(r);
	}

	private class ScanPackagesTask extends AsyncTask<Void, Object, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, so the old rows are gone before
			// new ones are added.
			showProgress();
			packageAdapter.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return scanFolders(params);
		}
		
		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
			// Unpacks the file and latch in the order scanFolders published them.
			File file = (File) values[0];
			CountDownLatch latch = (CountDownLatch) values[1];
			// Progress updates run on the UI thread, so each per-file load task is started from
			// there rather than from the scanning thread.
			LoadPackageTask loadPackageTask = new LoadPackageTask(file, latch);
			SessionHelper.executeTask(loadPackageTask, new Void[0]);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onScanFinished(result);
		}

		protected Void scanFolders(Void... params)
		{
			String internalDirectory = ConfigureSettingsScreen
				.getInternalDownloadFolder(activity.getApplicationContext());

			String externalDirectory = ConfigureSettingsScreen
				.getSdCardDownloadFolder(getResources(), activity.getApplicationContext());

			// Get the files in internal and SD Card
			File internalDir = new File(internalDirectory);
			File externalDir = new File(externalDirectory);

			File[] newDestFileList = new File[0];

			File[] internalRootList_new = new File[0];
			File[] externalRootList = null;
			if (internalDir.exists() == true) {
				// listFiles returns null if the folder cannot be listed; that counts as empty.
				internalRootList_new = internalDir.listFiles(fileFilter);
				if (internalRootList_new == null) {
					internalRootList_new = new File[0];
				}
			}

			// When both folders resolve to the same path, the external one is skipped so that no
			// file is listed twice.
			boolean isDirectory = externalDir.getPath().compareTo(internalDir.getPath()) == 0 ? true : false;

			if (externalDir.exists() == true && isDirectory == false) {
				externalRootList = externalDir.listFiles(fileFilter);
				if (externalRootList == null) {
					externalRootList = newDestFileList;
				}

			} else {
				externalRootList = newDestFileList;
			}

			File[] combinedList = concat(internalRootList_new, externalRootList);

			// hides only if there is nothing to process
			if (combinedList.length == 0) {
				hideProgress();
				return null;
			}

			// One count per file. Each LoadPackageTask counts down once whether or not its file
			// yields a package, so 4 files including one bad zip still reach zero.
			CountDownLatch latch = new CountDownLatch(combinedList.length);

			for (File file : combinedList) {
				publishProgress(file, latch);
			}

			try {
				// Blocks this background thread, not the UI, until every load has finished, so
				// onPostExecute sees the full adapter. An interrupt ends the wait early.
				latch.await();
			} catch (InterruptedException e) {
			}
			return null;
		}

		protected void onScanFinished(Void result)
		{
			super.onPostExecute(result);

			// The adapter is sorted first and then snapshotted, so search and needsRescan work on
			// the sorted list.
			packageAdapter.sortByDate();

			packages = packageAdapter.getPackages();

			// In select mode an empty result triggers the no-compatible-package prompt; in both
			// modes the empty view is attached.
			if (packageAdapter.isEmpty()) {

				if (isSelectMode()) {
					showNoCompatiblePackageDialog();
				}
				packageListView.setEmptyView(rootView.findViewById(R.id.fwPackagesEmptyView));
			}

			hideProgress();
		}
	}

	private class LoadPackageTask extends AsyncTask<Void, Void, ClientInfo>
	{
		CountDownLatch	latch;
		File			file;

		public LoadPackageTask(File file, CountDownLatch latch)
		{
			this.file = file;
			this.latch = latch;
		}

		@Override
		protected ClientInfo doInBackground(Void... params)
		{
			return loadPackage(params);
		}

		@Override
		protected void onPostExecute(ClientInfo packageInfo)
		{
			onPackageLoaded(packageInfo);
		}

		protected ClientInfo loadPackage(Void... params)
		{
			return loadPackageInfo(file);
		}

		protected void onPackageLoaded(ClientInfo packageInfo)
		{

			if (packageInfo != null) {
				// The url gets the bare file name and the notes get the absolute path; the notes
				// path is later used for deleting and is passed to the next screen.
				packageInfo.setUrl(file.getName());
				packageInfo.setNotes(file.getAbsolutePath());

				// In select mode a package is listed only if its supported actions contain the
				// device model of AppState.lastItem exactly.
				if (isSelectMode()) {
					String lastItemNotes = AppState.lastItem.getDeviceModel();

					if (containsPackageFile(packageInfo, lastItemNotes)) {
						packageAdapter.addPackage(packageInfo);
					}
				} else {
					packageAdapter.addPackage(packageInfo);
				}
			}

			// The count-down runs after the add and whether or not a package was found, so the
			// scan's await always accounts for this file.
			latch.countDown();
			super.onPostExecute(packageInfo);
		}
	}

	// A rescan is needed when nothing was scanned yet or the list no longer matches the files on disk.
	private boolean needsRescan()
	{
		// Stays -1 when the folder is missing or cannot be listed, so any cached list mismatches
		// and forces a rescan.
		int packageCount = -1;
		String folder = AppPreferences.getFwDownloadFolder(context);
		File fw_path = new File(folder);
		File[] fileList = new File[0];

		if (fw_path.exists()) {
			fileList = fw_path.listFiles(fileFilter);

			if (fileList != null) {
				packageCount = fileList.length;
			}
		}

		// Checks in order: no scan yet, an empty cache, a count mismatch, then a cached file that
		// is no longer on disk. For example, 3 cached packages against 4 zips on disk gives a
		// mismatch and a rescan.
		return scanTask == null
			   || packages.isEmpty()
			   || packages.size() != packageCount
			   || hasMissingFiles(packages, fileList);
	}

	/**
	 * Compares only cached names against disk names, taking each cached name as the text after the
	 * last backslash of getFileName. Extra files on disk are caught by the count check instead.
	 */
	private boolean hasMissingFiles(List<ClientInfo> packages, File[] fileList)
	{
		List<String> packageFileNames = getPackageFileNames(packages);
		List<String> diskFileNames = getFileNames(fileList);

		for (String fileName : packageFileNames) {
			if (!containsName(diskFileNames, fileName)) { return true; }
		}

		return false;
	}

	private List<String> getPackageFileNames(List<ClientInfo> packages)
	{
		List<String> packageFileNames = new ArrayList<String>();

		for (ClientInfo pkg : packages) {
			packageFileNames.add(lastPathSegment(pkg.getFileName()));
		}

		return packageFileNames;
	}

	private List<String> getFileNames(File[] files)
	{
		List<String> fileNames = new ArrayList<String>();

		for (File f : files) {
			fileNames.add(f.getName());
		}

		return fileNames;
	}

	/**
	 * Exact, case-sensitive match; an empty list yields false.
	 */
	private boolean containsName(List<String> filenames, String name)
	{
		boolean exists = false;

		for (String n : filenames) {
			if (n.equals(name)) {
				exists = true;
				break;
			}
		}

		return exists;
	}

	private boolean isSelectMode()
	{
		boolean isSelectMode = false;
		// Select mode is decided by the hosting activity's intent action, so it is fixed for the
		// activity's lifetime unless that intent is replaced.
		String action = activity.getIntent().getAction();

		if (action != null && action.equals(SELECT_MODE)) {
			isSelectMode = true;
		}

		return isSelectMode;
	}
	
	@Override
	public void onDestroyView() {

		 super.onDestroyView();
		 
		 // An action mode still open when the view goes away is finished here, and
		 // onDestroyActionMode then clears the checks and resets the adapter's flag.
		 if (packageAdapter != null) {
			 actionMode = packageAdapter.getActionMode();
			 if (packageAdapter.getIsContextMenuShown() && actionMode != null) {
				actionMode.finish();
						
				}
		 }
	}
	
		
	
}
