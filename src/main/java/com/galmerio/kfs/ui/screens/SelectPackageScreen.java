/*
 * Lists firmware packages from the server that are not already saved as .zip files on the device,
 * shows a package's details on tap, and sends chosen packages to a download service. On every
 * resume, onResume scans the internal and SD card download folders into storedPackageNames and
 * then calls fetchPackages. The server's reply arrives in netConnectionEvent, which splits the
 * packages into an official-only list and an all-packages list and gives one of them to the
 * adapter. A download first requests the device upload URL, and only a success reply to that
 * starts DownloadPackagesTask, which starts the service, records each package in preferences and
 * closes the screen. Long-press selection runs through a contextual action mode, tracked jointly
 * by inActionMode, actionMode and the adapter's context-menu flag.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.PackageListAdapter;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * SelectPackageScreen is a screen where available firmware packages are displayed for download.
 * It handles all the firmware packages related UI operations and it has a search functionality to 
 * search for specific keywords in the firmware packages list.
 * <p>
 * SelectPackageScreen extends BaseScreen.
 */
public class SelectPackageScreen extends BaseScreen implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NetworkEventListener
{

	/** [Key] Value - path of the firmware package. */
	public final static String FILE_PATH = "FILE_PATH";
	/** [Key] Value - name of the firmware package. */
	public final static String FILE_NAME = "FILE_NAME";

	/**
	 * Holds whichever list is shown at the moment (official, all, or search results), so the
	 * positions used by onItemClick and getCheckedPackages refer to that list.
	 */
	private PackageListAdapter packageAdapter; // adapter for populating data to ListView
	private MultiSelectListView packageListView; // listview for FW package list
	private final Context context = this; // context for this class

	private ToolbarHelper dataHelper;

	/**
	 * Package details layout, inflated once in initLayout and reused as the details dialog's
	 * content; showPackageDetails only rewrites its text fields.
	 */
	private View includeView;

	/**
	 * Text fields inside includeView, filled by showPackageDetails each time before the dialog is
	 * shown.
	 */
	private TextView descriptionView, publisherView, releaseTypeView, typeView, dateView, versionView;

	/**
	 * Built once in initLayout; showPackageDetails calls show only when it is not already showing,
	 * so repeated taps do not stack dialogs.
	 */
	private AlertDialog details;

	/**
	 * Its checked state decides both which list is shown and which list the search scans: checked
	 * means allPackages, unchecked means officialPackages.
	 */
	private CheckBox showCustomPackagesCheckBox;
	
	/**
	 * Raw server list, kept across onResume calls; while it is non-empty, fetchPackages
	 * reprocesses it instead of requesting the list again.
	 */
	private List<ClientInfo> fetchedPackages = new ArrayList<ClientInfo>();	
	private List<ClientInfo> officialPackages = new ArrayList<ClientInfo>(); // filtered list of firmware packages containing only official packages
	/**
	 * Built as the official packages followed by the custom ones, leaving out anything already
	 * stored; downloadPackages replaces it with the selection when one exists.
	 */
	private List<ClientInfo> allPackages = new ArrayList<ClientInfo>(); // list of official and custom firmware packages
	/**
	 * Filled from the checked rows when the contextual download item is clicked; when it is empty,
	 * downloadPackages uses allPackages instead.
	 */
	private List<ClientInfo> selectedPackages = new ArrayList<ClientInfo>(); // for use when firmware packages are chosen for batchdowload
	/**
	 * Names of the zip files found in the internal and SD card download folders, refreshed on
	 * every onResume; isStored compares names against it ignoring case.
	 */
	private Set<String> storedPackageNames = new HashSet<String>();
	/**
	 * True while the contextual mode is active; it switches a tap from showing details to
	 * selecting, and a long-press from starting the mode to select-all or none.
	 */
	private boolean inActionMode = false;
	private SearchViewActionBar searchActionBar;
	/**
	 * Current contextual mode; the click handlers replace it with the adapter's copy when it is
	 * null or when the adapter reports its menu as shown.
	 */
	private ActionMode actionMode;
	/**
	 * Status bar colour saved when the contextual mode starts (Lollipop and later), so
	 * onDestroyActionMode can put it back.
	 */
	private int savedStatusBarColor;
	private ActionMode.Callback actionModeCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permissions are checked before any layout is built; if any required permission is
		// missing, the screen finishes and none of the setup below runs.
		this.setPermissionManager(this);
		if (!allRequiredPermissionsGranted()) {
			finish();
		}
		else {
			// When AppState.appContext is null the screen closes instead of being built; onResume
			// later points it at this screen.
			if(AppState.appContext != null) { 
				// initLayout creates packageAdapter and initActionModeCallback creates
				// actionModeCallback, so both must run before the callback is handed to the
				// adapter below.
				initLayout();

				// assign callback method for context menu content display
				initActionModeCallback();

				// assign callback methods
				packageAdapter.setContextMenuCallback(actionModeCallback);

				// With no network connection a message is shown and dismissing it finishes the
				// screen; the fetch started from onResume still runs.
				if (!SessionHelper.checkNetworkConnected(this.getApplicationContext())) {
					showNoConnection();
				}
			} else {
				finish();
			}
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen; the stored-file scan comes first so that
		// splitPackagesByOfficial, reached through fetchPackages, hides packages downloaded since
		// the last visit.
		if (allRequiredPermissionsGranted()) {
			// checking the sdcard and internal folder to verify already
			// downloaded packages;
			storedPackageNames = getStoredPackageNames();
		
			// fetch available fw packages
			fetchPackages();
			AppState.appContext = this;
		}
	}

	private void initLayout() {
		setContentView(R.layout.layout_select_package);
		
		dataHelper = new ToolbarHelper(this);
		dataHelper.setupToolbar();
		
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		searchActionBar = new SearchViewActionBar(this);

		// instantiate listview
		packageListView = (MultiSelectListView) findViewById(R.id.newSelectPackageListView);

		// instantiate adapter
		packageAdapter = new PackageListAdapter(this, packageListView, null);

		// define and assign listview properties
		packageListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// The activity handles taps and long-presses itself; see onItemClick and onItemLongClick.
		packageListView.setOnItemClickListener(this);
		packageListView.setOnItemLongClickListener(this);

		packageListView.setAdapter(packageAdapter);
		
		showCustomPackagesCheckBox = (CheckBox) findViewById(R.id.newSelectPackageShowCustomPackages);
		
		// Toggling the checkbox swaps the adapter's list and re-sorts it by date, which replaces
		// any search results on screen.
		showCustomPackagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean ischecked) {
				applyCustomFilter(ischecked);
			}
		});
		LayoutInflater li = getLayoutInflater();
		// Inflated with no parent because the view becomes the custom content of the details
		// dialog built below.
		includeView = li.inflate(R.layout.layout_package_details, null);

		String closeLabel = getResources().getString(R.string.STATUS_CLOSE_BUTTON);
		String packageDetailLabel = getResources().getString(R.string.PACKAGE_DETAILS_LABEL);

		// get all the requirement components of layout_package details.xml
		versionView = (TextView) includeView.findViewById(R.id.txtPackageVersion);
		typeView = (TextView) includeView.findViewById(R.id.txtPackageType);
		dateView = (TextView) includeView.findViewById(R.id.txtDate);
		descriptionView = (TextView) includeView.findViewById(R.id.txtDescription);
		publisherView = (TextView) includeView.findViewById(R.id.txtPublisher);
		releaseTypeView = (TextView) includeView.findViewById(R.id.txtReleaseType);

		AlertDialog.Builder dialogs = new AlertDialog.Builder(context);

		// attach custom view to the alert dialog
		dialogs.setView(includeView);

		dialogs.setCancelable(true);
		dialogs.setPositiveButton(closeLabel, null);

		details = dialogs.create();

		// change the title
		details.setTitle(packageDetailLabel);
	}
	
	/**
	 * Gives the adapter allPackages when checked and officialPackages otherwise, then sorts the
	 * adapter's list by date.
	 */
	private void applyCustomFilter(boolean ischecked) {
		
		if(ischecked) {
			packageAdapter.setPackages(allPackages);
		} else {
			packageAdapter.setPackages(officialPackages);
		}
		packageAdapter.sortByDate();
	}
 
	// initialize contextual menu
	private void initActionModeCallback() {
		// Drives the contextual bar: create saves and recolours the status bar and sets
		// inActionMode, prepare updates the title and download item from the checked count, and
		// destroy restores the colour and clears the selection.
		actionModeCallback = new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

				MenuItem dl = menu.findItem(R.id.newSelectPackagesContextualDownloadPackages);

				// With at least one checked row the download item is enabled and the count becomes
				// the title, so 3 checked rows give "3"; with none the item is disabled and the
				// title comes from the EMPTY_STRING resource.
				if (packageListView.getCheckedCount() > 0) {

					dl.setEnabled(true);
					mode.setTitle(String.valueOf(packageListView.getCheckedCount()));

				} else {
					dl.setEnabled(false);
					mode.setTitle(getString(R.string.EMPTY_STRING));
				}

				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().setStatusBarColor(savedStatusBarColor);
					}
					// The selection and the adapter's menu flag are reset only while inActionMode
					// is still true, so clearing the flag beforehand skips this reset.
					if (inActionMode) {
						inActionMode = false;
						setAllItemSelection(false);
						packageAdapter.setShownContextMenu(false);
					}
			}

			// this will be called when contextual menu is first created
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					savedStatusBarColor = getWindow().getStatusBarColor();
					getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(context,R.color.orange_700));
				}
				getMenuInflater().inflate(R.menu.menu_select_package_contextual, menu);
				
				inActionMode = true;
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// this will be triggered if person clicks menu items

				switch (item.getItemId()) {
				case R.id.newSelectPackagesContextualDownloadPackages:
					
					// The checked rows are captured into selectedPackages here, before
					// downloadAllPackages requests the upload URL; the download itself starts only
					// from the reply to that request.
					selectedPackages = getCheckedPackages();
					downloadAllPackages();
					break;
				}
				mode.finish();
				return true;
			}
		};
	}

	/**
	 * This method shows the firmware packages in the ListView. If no packages have been
	 * fetched yet, the package list is requested and handled in netConnectionEvent.
	 */
	private void fetchPackages() {
		// Runs on a new thread, with the progress dialog posted to the UI thread. With no cached
		// list it registers as listener and requests the list, leaving the progress shown until
		// netConnectionEvent hides it; otherwise it re-splits the cached list against the fresh
		// stored-file set.
		Runnable uploadRunnable = new Runnable() {
			public void run() {
				showProgress();
				if (fetchedPackages == null || fetchedPackages.isEmpty()){	
					// The listener is registered before the request so that the reply reaches
					// netConnectionEvent.
					HttpInternalService.setNetConnectionListener(SelectPackageScreen.this);
					HttpService.getPackageList(AppState.deviceId, 500, 0, "", "", context);
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							processFetchedPackages(fetchedPackages);
						}
					});
					hideProgress();
				}
			}
		};
		Thread uploadThread = new Thread(uploadRunnable);
		uploadThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		/* INFLATE THE MENU; THIS ADDS ITEMS TO THE ACTION BAR IF IT IS PRESENT */
		this.getMenuInflater().inflate(R.menu.menu_select_package, menu);

		final MenuItem item = menu.findItem(R.id.search);

		// searchActionBar is created in initLayout; when it is null the search item gets no
		// listeners.
		if( searchActionBar != null ) {
			searchActionBar.setSearchViewActionBar(item);

			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					searchActionBar.setmSearchViewVisibility(false);
					return true;
				}

				// Restores the list chosen by the checkbox, refreshes the list view and rebuilds
				// the options menu, which discards any search results.
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					applyCustomFilter(showCustomPackagesCheckBox.isChecked());
					packageAdapter.notifyDataSetChanged();
					SelectPackageScreen.this.supportInvalidateOptionsMenu();
					return true;
				}
			});
			searchActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {



				@Override
				public boolean onQueryTextSubmit(String query) {

					// An empty query leaves the current list as it is. The search always scans the
					// full list chosen by the checkbox, not the previous results, so both
					// narrowing and widening a query work.
					if( packageAdapter.getPackages() != null && !query.isEmpty() ) {

						List<ClientInfo> searchedPackagesList = new ArrayList<ClientInfo>();
						List<ClientInfo> srcPackageList = new ArrayList<ClientInfo>();
						query = query.toLowerCase();

						addSourcePackages(srcPackageList);

						// Matching ignores case and tries name and version first; only when
						// neither matches are the supported actions checked, and the first
						// matching action adds the package once. A query "Usb" becomes "usb" and
						// matches a version or action containing "USB".
						for(ClientInfo pkg : srcPackageList) {
							if(pkg.getName().toLowerCase().contains(query) ||
									pkg.getDisplayName().toLowerCase().contains(query) ){

								searchedPackagesList.add(pkg);
								continue;
							}

							Vector<String> supportedActions = pkg.getSupportedActions();
							if(!supportedActions.isEmpty()){
								for(String actions:supportedActions){

									if(actions.toLowerCase().contains(query)){

										searchedPackagesList.add(pkg);
										break;
									}
								}
							}
						}
						// The empty view is attached only when nothing matches, and once attached
						// it stays set on the list view.
						if( searchedPackagesList.isEmpty() ) {
							packageListView.setEmptyView((View) findViewById(R.id.fwPackagesEmptyView));
						}

						packageAdapter.setPackages(searchedPackagesList);
						packageAdapter.notifyDataSetChanged();
					}
					return true;
				}

				private void addSourcePackages(List<ClientInfo> srcPackageList) {
					if( showCustomPackagesCheckBox.isChecked() ) {
						srcPackageList.addAll(allPackages);
					}
					else {
						srcPackageList.addAll(officialPackages);
					}
				}

				@Override
				public boolean onQueryTextChange(String query) {
					//does not require any implementation
					return false;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection

		switch (item.getItemId()) {

		// allows the down to screen button to finish the activity and display the previous screen
		case android.R.id.home:
			finish();
			break;
		// Uses whatever selectedPackages holds at the moment; when it is empty, downloadPackages
		// falls back to allPackages.
		case R.id.newSelectPackageDownloadAllPackages:
			downloadAllPackages();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Requests the device upload URL; the download starts when the response arrives
	private void downloadAllPackages() {
		// The progress dialog stays shown until netConnectionEvent handles the upload URL reply;
		// the value loaded from the agent database is sent along with the device id.
		showProgress();
		AgentDatabase agentDb = AgentDatabase.getInstance(context);
		HttpInternalService.setNetConnectionListener(this);
		HttpService.getAgent(AppState.deviceId, agentDb.load(), context);
	}

	// Starts the download task for the selected packages, or for all packages if none are selected
	private void downloadPackages() {
		// A non-empty selection replaces allPackages with the selected list, so the task and any
		// later use of allPackages see only those packages.
		if (!selectedPackages.isEmpty()) {
			allPackages = selectedPackages;
		}

		DownloadPackagesTask task = new DownloadPackagesTask(allPackages);
		task.execute();
	}

	// This method shows the progress dialog box
	private void showProgress(){
		// Posted to the UI thread so that it can be called from the worker thread in fetchPackages
		// and from network callbacks.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
					Dialog.showProgressDialog(context, "");
			}
		});
	}
	
	// This method hides the progress dialog box 
	private void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
					Dialog.dismissProgressDialog();
			}
		});
	}

	/* private alert dialog, closes the screen when dismissed */
	private void showMessageAndFinish(final String msg) {

		// Both the OK button and cancelling the dialog finish the screen, so every error or
		// empty-result path ends by leaving it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				hideProgress();

				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				Dialog.promptMe(context, msg, R.string.STATUS_OK_BUTTON, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
	}
	
	// starts the download service for the given packages and saves their info
	private class DownloadPackagesTask extends AsyncTask<Void, Void, Boolean> {

		List<ClientInfo> packages;

		public DownloadPackagesTask(List<ClientInfo> packages) {
			this.packages = packages;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// start download service
			startDownloadService(this.packages);
			savePackagesInfo(context,this.packages);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground always returns true, so the progress is always hidden and the screen
			// always closes once the service has been started.
			if (result) {
				hideProgress();
				finish();
			}

			super.onPostExecute(result);
		}
	};
	
	
	// this method shows the details dialog of the given package
	private void showPackageDetails(final ClientInfo pkg) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run(){
		
				// The numeric date is passed to DeviceInfo.formatDate in its string form.
				String packageDate = DeviceInfo.formatDate(String.valueOf(pkg.getTimestamp()), context); // format date
				String packageReleaseType = getReleaseType(pkg.getDescription());
				dateView.setText(packageDate);
				versionView.setText(pkg.getDisplayName());
				descriptionView.setText(pkg.getServer());
				publisherView.setText(pkg.getSummary());
				releaseTypeView.setText(packageReleaseType);
	
				int getPackageType = pkg.getDeviceCode();
				String packageType = new String();
	
				// Type codes 502, 500 and 503 select the enhancement, device and optional labels;
				// any other code leaves the type field empty.
				switch (getPackageType) {
				case 502:
					packageType = context.getResources().getString(R.string.PACKAGE_DETAILS_TYPE_ENHANCEMENT);
					break;
				case 500:
					packageType = context.getResources().getString(R.string.PACKAGE_DETAILS_TYPE_DEVICE);
					break;
				case 503:
					packageType = context.getResources().getString(R.string.PACKAGE_DETAILS_TYPE_OPTIONAL);
					break;
				default:
					break;
				}
				typeView.setText(packageType);
				
				if (details != null && !details.isShowing()) {
					details.show();
				}
			}
		});		
	}

	/**
	 * This method start the Download Service to download selected firmware
	 * packages
	 */
	private void startDownloadService(List<ClientInfo> packages) {
		// explicit intent
		Intent i = new Intent(context, DownloadService.class);
		String FW_DOWNLOAD_FOLDER = AppPreferences.getFwDownloadFolder(context);
		Bundle extras = new Bundle();
		ArrayList<String> packagesURL = new ArrayList<String>();
		ArrayList<String> packagesSize = new ArrayList<String>();
		int packageType = 0;

		// check if directory path exist, if not make dir
		File getDirectoryPath = new File(FW_DOWNLOAD_FOLDER);
		// mkdirs also creates any missing parent folders before the service is started with this
		// path.
		if (!getDirectoryPath.exists()) {
			getDirectoryPath.mkdirs();
		}
		

		// URLs and sizes are added in the same order, so index i in each list describes the same
		// package. packageType ends as the type of the last package, or 0 for an empty list.
		for (ClientInfo pkg : packages) {

			String packageURL =  pkg.getUrl();
			String pkgSize = pkg.getRevision();
			packagesURL.add(packageURL);
			packagesSize.add(pkgSize);
			packageType = pkg.getDeviceCode();
		}

		extras.putString(FILE_PATH, FW_DOWNLOAD_FOLDER);
		extras.putStringArrayList("PACKAGES_URL", packagesURL);
		extras.putStringArrayList("PACKAGES_SIZE", packagesSize);
		extras.putString("PACKAGE_TYPE", String.valueOf(packageType));
		i.putExtras(extras);
		startService(i);
	}

	private String getFileNameFromPath(String srcUrl) {

		String[] sliceFileNames;
		if (srcUrl.contains(Pattern.quote("?"))) {

			sliceFileNames = srcUrl.split("\\\\");
		} else {

			// The query string after '?' is dropped and the last '/' segment is kept, so
			// "a/b/pkg.zip?x=1" gives "pkg.zip", which is compared with the stored zip names.
			srcUrl = srcUrl.split(Pattern.quote("?"))[0];
			sliceFileNames = srcUrl.split(Pattern.quote("/"));
		}
		String fileName = sliceFileNames[sliceFileNames.length - 1];
		return fileName;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//if already in Action Mode
		if (inActionMode) {
			// do some selection or deselection
			// check if listview item is still checked if not, check it
			if (packageListView.isItemChecked(position)) {
				packageListView.setItemChecked(position, true);
			}
			else{
			    packageListView.setItemChecked(position, false);
			}
			// The adapter's mode is adopted when none is held or when the adapter reports its menu
			// as shown, so the mode refreshed below is the one the adapter started.
			if(actionMode == null||packageAdapter.getIsContextMenuShown()){
				
				actionMode = packageAdapter.getActionMode();
			}
			actionMode.invalidate();
		} else {

			// Outside the contextual mode a tap opens the details dialog and unchecks the row
			// again, so plain taps never leave rows selected.
			showPackageDetails(packageAdapter.getItem(position));
			packageListView.setItemChecked(position, false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The first long-press checks the pressed row and starts the contextual mode, unless the
		// adapter already shows its menu. Later long-presses toggle the whole list: when every row
		// is checked all are cleared, otherwise all are checked, so 2 of 5 checked becomes 5.
		if (!inActionMode) {
			inActionMode = true;
			// set the current item selected to be checked
			packageListView.setItemChecked(position, true);

			if(!packageAdapter.getIsContextMenuShown()){
			
			actionMode= startSupportActionMode(actionModeCallback);
			packageAdapter.setShownContextMenu(true);
			packageAdapter.setActionMode(actionMode);
			}
		} 
		
		else {

			if (packageListView.getCheckedCount() == packageListView.getCount()) {
				setAllItemSelection(false);
			}

			else {
				setAllItemSelection(true);
			}
		}
		if(actionMode == null||packageAdapter.getIsContextMenuShown()){
			
			actionMode = packageAdapter.getActionMode();
		}
		actionMode.invalidate();
		return true;

	}

	/**
	 * Used by onDestroyActionMode to clear the checks and by long-presses to select or clear the
	 * whole list.
	 */
	public void setAllItemSelection(boolean state) {
		if (state) {
			packageListView.selectAll();
		} else {
			packageListView.unselectAll();
		}
	}
	/**
	 * This method handles the network responses to the firmware package list
	 * request and to the device upload URL request.
	 */
	
	@Override
	public void netConnectionEvent(NetworkEvent evt) {
		int code = evt.getRequestId();
		switch (code) {

		// firmware package list response
		case 112:
			int status = evt.getStatusCode();
			switch (status) {
			// The response data is cast to a Vector and cached in fetchedPackages, so later
			// onResume calls reuse it without fetching again.
			case 200:
				// get firmware packages list
				
				fetchedPackages = (Vector<ClientInfo>) evt.getData();

				// if fw fetched packages is empty, return a no packages found
				if (fetchedPackages.isEmpty()) {
					// An empty server list closes the screen with a message; a non-empty list
					// whose packages are all already stored is handled in processFetchedPackages.
					showNoPackagesFound();
				} else {
				
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							processFetchedPackages(fetchedPackages);
						}
					});
				}
				
				break;
				
			// Each error status shows its own message and closes the screen; any status not listed
			// uses the HTTP_STATUS_CODE_701 message, the same one used for a missing connection.
			case 400:
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_400));
				break;
			case 401:
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_401));
				break;
			case 403:
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_403));
				break;
			case 500:
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_500));
				break;

			default:
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_701));
				break;
			}
			break;
			
		// device upload URL response
		case 117:
			
			int ulStatus = evt.getStatusCode();
			// The progress dialog is hidden before the status is checked; on 200 the download task
			// shows it again in onPreExecute.
			hideProgress();
			switch (ulStatus) {
			case 200:
				
				downloadPackages();
				break;
		
			case 400:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_400));
				break;
			case 401:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_401));
				break;
			case 403:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_403));
				break;
			case 404:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_404));
				break;
			case 500:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_500));
				break;

			default:
				
				showMessageAndFinish(this.getString(R.string.HTTP_STATUS_CODE_701));
				break;
			}
			break;
		}
		// Runs for every command, including ones not handled above, so no reply leaves the
		// progress dialog shown.
		hideProgress();
	}
	
	/**
	 * Both lists are rebuilt from the raw list each time, so packages stored since the last fetch
	 * drop out. allPackages holds every official package, so it is empty only when nothing is
	 * left, which closes the screen; otherwise the official list is shown whatever the checkbox
	 * state.
	 */
	private void processFetchedPackages(List<ClientInfo> fetchedPackages) {
		Pair<List<ClientInfo>, List<ClientInfo>> sourcePackages = splitPackagesByOfficial(fetchedPackages);
		officialPackages = sourcePackages.first;
		allPackages = sourcePackages.second;
		if(officialPackages.isEmpty() && allPackages.isEmpty()) {
			showAllPackagesDownloaded();
		}else{
			
			// pass the filtered list to the adapter for listview population
			packageAdapter.setPackages(officialPackages);

			packageAdapter.sortByDate();
		}
	}

	/**
	 * This method saves the information of the given packages
	 * in a background thread to remember which packages are downloaded
	 */
	private void savePackagesInfo(final Context mContext,final List<ClientInfo> packages) {
		
		// One thread loops over the packages and savePkgInfoInSharedPref starts another thread for
		// each, so the saves run concurrently in no fixed order.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for(ClientInfo pkg : packages){
					savePkgInfoInSharedPref(mContext,pkg);
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * This method saves the information of the specified package,
	 * keyed by its name, in a background thread
	 * to remember which package is downloaded
	 */
	public static void savePkgInfoInSharedPref(final Context mContext, final ClientInfo pkg){
		// Returns before the write happens; callers have no way to wait for it to finish.
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				String pkgName = pkg.getName();
				AppPreferences.savePackageInfo(mContext, pkgName, pkg);
			}
		});
		
		thread.start();
	}
	
	/**
	 * Packages whose URL file name matches a stored zip, ignoring case, are skipped. Release type
	 * must equal "Official" exactly, with case, and anything else counts as custom. Fetched
	 * [custom A, official B, official C stored] gives ([B], [B, A]).
	 */
	private Pair<List<ClientInfo>, List<ClientInfo>> splitPackagesByOfficial(List<ClientInfo> fetchedPackages) {
		
		List<ClientInfo> officialPackages = new ArrayList<ClientInfo>(); 
		List<ClientInfo> customPackages = new ArrayList<ClientInfo>();
		List<ClientInfo> allPackages = new ArrayList<ClientInfo>(); 

		for (ClientInfo pkg : fetchedPackages) {
			
			// check if fetched fw package is already stored in SD CARD or INTERNAL Folder
			if (isStored(getFileNameFromPath(pkg.getUrl()))) {
				continue;
			}
			
			// check release type, official packages are kept apart from the others
			if (pkg.getDescription().equals("Official")) {
				
				officialPackages.add(pkg);
			} else {
				
				customPackages.add(pkg);
			}
		}
		
		allPackages.addAll(officialPackages);
		allPackages.addAll(customPackages);
		
		return new Pair<List<ClientInfo>, List<ClientInfo>>(officialPackages, allPackages);
	}
	
	private void showNoPackagesFound() {
		showMessageAndFinish(getResources().getString(R.string.NO_FW_PACKAGES_FOUND));
	}
	
	private void showAllPackagesDownloaded() {
		showMessageAndFinish(getResources().getString(R.string.ALL_PACKAGES_DOWNLOADED));
	}

	private void showNoConnection() {
		showMessageAndFinish(getResources().getString(R.string.HTTP_STATUS_CODE_701));
	}
	
	// check if fw file is already in SD CARD or Internal
	// Memory
	public boolean isStored(String fileName) {

		boolean result = false;

		for (String filePath : storedPackageNames ) {
			
			if(fileName.equalsIgnoreCase(filePath)){
				
				result = true;
				break;
			}

		}

		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends any contextual mode; inActionMode is cleared first, so a later
		// onDestroyActionMode skips its selection reset, which is done here instead.
		if (inActionMode) {

			inActionMode = false;
			if (actionMode != null) {

				actionMode.finish();
			}
			setAllItemSelection(false);
			packageAdapter.setShownContextMenu(false);
		}

	}
	
	/**
	 * Walks every position up to the list count and maps the checked ones through the adapter, so
	 * the result follows the list on screen, search results included; positions never touched read
	 * as false.
	 */
	private List<ClientInfo> getCheckedPackages() {
		List<ClientInfo> checkedPackages = new ArrayList<ClientInfo>();
		SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();
		for( int i = 0; i < packageListView.getCount(); i++ ) {
			if( checkedPositions.get(i) ) {
				checkedPackages.add(packageAdapter.getItem(i));
			}
		}
		return checkedPackages;
	}

	/**
	 * Merges both folders into one set, so a file name found in both folders appears once.
	 */
	private Set<String> getStoredPackageNames() {
		Set<String> packages = new HashSet<String>();
		packages.addAll(getInternalStoredNames());
		packages.addAll(getSdCardStoredNames());
		return packages;
	}

	private List<String> getInternalStoredNames() {
		return listZipFileNames(ConfigureSettingsScreen.getInternalDownloadFolder(context));
	}

	private List<String> getSdCardStoredNames() {
		return listZipFileNames(ConfigureSettingsScreen.getSdCardDownloadFolder(getResources(), context));
	}

	/**
	 * A missing folder and a failed listing (listFiles returning null) both give an empty list
	 * rather than an error.
	 */
	private List<String> listZipFileNames(String targetDirectory) {
		List<String> filenames = new ArrayList<String>();
		FilenameFilter filenameFilter = zipFileFilter();
		File dir = new File(targetDirectory); 
		if( !dir.exists() ) {
			return filenames;
		}
		File zipFiles[] = dir.listFiles(filenameFilter);
		if( zipFiles == null ) {
			return filenames;
		}

		for( File file : zipFiles ) {
			filenames.add(file.getName());
		}

		return filenames;
	}

	/**
	 * Accepts only readable regular files whose name ends in .zip in any case, so "FW.ZIP" counts.
	 */
	private FilenameFilter zipFileFilter() {
		return new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				if( file.canRead() && file.isFile() && isZipFile(file.getName()) ) {
					return true;
				}
				return false;
			}
		};
	}

	private boolean isZipFile(String filename) {
		filename = filename.toLowerCase();
		return filename.endsWith(".zip");
	}
}
