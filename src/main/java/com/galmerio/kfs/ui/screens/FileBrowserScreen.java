/*
 * A file browser screen that starts at external storage (or "/" if that cannot be read) and lists
 * the current folder through an adapter backed by the shared entries list. What it shows depends
 * on the intent action. In SELECT_FILE mode, tapping a file reads the zip on a background thread,
 * parses its FW_package.xml entry, checks that the package is compatible and shows a details
 * dialog; the next menu item then opens the firmware task screen. In SELECT_DIRECTORY mode, the
 * next item checks for an existing file and free storage, then returns the folder path as the
 * result. A receiver marks detached accessories as unconnected.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.device.usb.UsbAccessoryManager;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A file browser screen for selecting firmware packages
 */
public class FileBrowserScreen extends BaseScreen implements AdapterView.OnItemClickListener {
	
	public static final String startDirectoryParameter = "com.example.androidfilebrowser.directoryPath";
	public static final String returnDirectoryParameter = "com.example.androidfilebrowser.directoryPathRet";
	/**
	 * Extra key under which openCreateTask passes the absolute path of the chosen zip.
	 */
	public static final String returnFileParameter = "com.example.androidfilebrowser.filePathRet";
	public static final String showCannotReadParameter = "com.example.androidfilebrowser.showCannotRead";
	public static final String filterExtension = "com.example.androidfilebrowser.filterExtension";
	
	/**
	 * Compared with the launching intent's action, which decides the folder filter, the menu icon
	 * and what the next item does.
	 */
	public static final String SELECT_DIRECTORY = "SELECT_DIRECTORY";
	public static final String SELECT_FILE = "SELECT_FILE";
	/**
	 * Matched with contains() against zip entry names, so an entry inside a folder, such as
	 * "pkg/FW_package.xml", also matches.
	 */
	public static final String FW_PACKAGE_XML = "FW_package.xml";
	
	/**
	 * False, and assigned only here, so the filter hides every entry that cannot be read.
	 */
	private boolean showCannotRead = false;
	private String selectedName;
	private File selectedFile;
	private ToolbarHelper helper;
	
	private final char separator = '/';
	/**
	 * Appended to the target path when checking for an existing package, so a leftover "name.tmp"
	 * also blocks saving.
	 */
	private final String tempSuffix = ".tmp";
	private Context context = this;
	
	private MultiSelectListView fileListView;
	private TextView currentFirmwareTextView;
	
	private List<FileEntry> entries = new ArrayList<FileEntry>();
	private ArrayAdapter<FileEntry> adapter;
	/**
	 * Checked with a case-sensitive endsWith, so "FW.ZIP" is hidden in SELECT_FILE mode.
	 */
	private String zipSuffix = ".zip"; // only firmware packages accepted
	
	// Broadcast receiver for device detachments
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(UsbAccessoryManager.ACTION_USB_ACCESSORY_DETACHED)) {
				
				String serial = UsbAccessoryManager.getAccessoryFromIntent(intent).getSerial();
				if (serial != null && !serial.isEmpty()) {
					
					// Runs on the main thread when the detach broadcast arrives, so these database
					// writes happen there.
					MfpDeviceHandler db = MfpDeviceHandler.getInstance(context);
					
					// Set connection type of selected to NONE
					BugReport dev = db.getDeviceBySerial(serial);
					if (dev != null) {
						dev.setConnectionType(BugReport.ConnectionType.NONE);
						db.saveDevice(dev);
						
						// AppState.lastItem is also marked NONE and saved, so other screens that
						// read the shared item see the connection as gone.
						AppState.lastItem.setConnectionType(BugReport.ConnectionType.NONE);
						db.saveDevice(AppState.lastItem);
					}
				}
			}
		}
	};
	
	private File currentDirectory = null;
	
	/**
	 * Stack of folder names that mirrors currentDirectory: onItemClick pushes a name, goUp pops
	 * one, and updateCurrentPath and onBackPressed join the names into the displayed path.
	 */
	private ArrayList<String> pathSegments = new ArrayList<String>();
	private TextView dateTextView;
	private TextView descriptionTextView;
	private TextView publisherTextView;
	private TextView typeTextView;
	private TextView versionTextView;
	private TextView releaseTypeTextView;
	private ClientInfo packageInfo;
	private AlertDialog detailsDialog;
	
	/**
	 * Static, so every instance shares it; it is set in onCreate and read later by the filter and
	 * the menu callbacks.
	 */
	private static String currentAction;
	int selectedIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_file_browser);
		
		helper = new ToolbarHelper(this);
        helper.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setPermissionManager(this);
		boolean hasPermissions = allRequiredPermissionsGranted();
		
		// All setup below, including receiver registration, runs only when the required
		// permissions are already granted.
		if (hasPermissions) {
			
			Intent intent = getIntent();
			currentAction = intent.getAction();
			
			if (currentAction.equals(SELECT_DIRECTORY)) {
				setTitle(getString(R.string.SAVE_PACKAGE));
			}
			
			currentFirmwareTextView = (TextView) findViewById(R.id.selectPackageCurrentFirmware);
			currentFirmwareTextView.setText(getString(R.string.CREATE_TASK_CURRENT_FW_LABEL));
			
			// Order matters: currentDirectory must exist before the segments and the list are
			// built, entries must be filled before the adapter wraps them, and updateCurrentPath
			// needs fileListView from setupListView.
			setInitialDirectory();
			buildPathSegments();		
			refreshFileList();
			createAdapter();
			setupListView();
			updateCurrentPath();
			
			// register broadcast receiver for device detachments
			IntentFilter filter = new IntentFilter(UsbAccessoryManager.ACTION_USB_ACCESSORY_DETACHED);
			registerReceiver(deviceReceiver, filter);
			
			// Runs after the label text is set, because the version is appended to that label.
			loadCurrentFirmware();
		}
		
	}
	
	/*
	 * Retrieve and display the current firmware version of the main device
	 */
	private void loadCurrentFirmware() {
		
		// The version is fetched off the UI thread, and the text is changed only through
		// runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// retrieve firmware version from device
				final String currentFirmware = XmlMessageCodec.getFirmwareVersion(AppState.lastItem);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						currentFirmwareTextView.append(currentFirmware);
					}
				});
				
			}
		}).start();
		
	}

	/*
	 * Set up array adapter for file list
	 */
	private void createAdapter() {
		
		// The adapter wraps the same entries list object, so refreshFileList changes appear after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<FileBrowserScreen.FileEntry>(this, R.layout.layout_simple_item, android.R.id.text1, entries) {
	    	
	       @Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	            View view = super.getView(position, convertView, parent);
	            TextView textView = (TextView) view.findViewById(android.R.id.text1);
	            
	            // An icon of -1 marks the "no files" placeholder; it becomes 0, which Android
	            // treats as no drawable.
	            int resId = (entries.get(position).iconResId != -1) ? entries.get(position).iconResId : 0;
	            // Converts 3dp to pixels with rounding, e.g. density 2.0 gives 3*2+0.5=6.5, which
	            // becomes 6, and density 1.5 gives exactly 5.
	            int padding = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
	            
	            /*set icon*/
	            textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	            // Turns off ellipsizing for long file names.
	            textView.setEllipsize(null);
	            textView.setCompoundDrawablePadding(padding);
	            
	            return view;
	        }
	       
	    };
	    
	    adapter.setNotifyOnChange(true);
	}
	
	/*
	 * Dismiss the progress dialog
	 */
	private void dismissProgress() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Dialog.dismissProgressDialog();
			}
		});
	}
	
	/*
	 * Parse a selected zip archive and attempt to read a package file
	 * 
	 * @param	file The zip archive file to be read
	 */
	private void readPackageFromZip(final File file) {
		
		// The progress dialog opens here, and the worker's finally block always closes it,
		// including after an early return.
		showProgress();
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					
					FileInputStream fis = new FileInputStream(file);
					ZipInputStream zis = new ZipInputStream(fis);
					try {
					ZipEntry entry;
					boolean found = false;
					
					// Entries are scanned in archive order, and only the first matching entry is
					// read.
					while ((entry = zis.getNextEntry()) != null) {
					    
						if (entry.getName().contains(FW_PACKAGE_XML)) {
							
							int size;
							int len = (int) entry.getSize();
							// the entry size may be unknown (-1) or zero, so fall back to a fixed buffer
							byte[] buffer = new byte[len > 0 ? len : 4096];
							ByteArrayOutputStream bos = new ByteArrayOutputStream();

					        // ZipInputStream returns -1 at the end of the current entry, so this
					        // gathers exactly that entry's bytes, even when the fallback buffer is
					        // smaller than the entry.
					        while ((size = zis.read(buffer)) != -1) {
					            bos.write(buffer, 0, size);
					        }
					        
					        byte[] inputSource = bos.toByteArray();
					        InputStream is = new ByteArrayInputStream(inputSource);
					        
					        // parse the firmware package properties file
							Vector<XmlElement> arr = XmlMessageCodec.parseXml(is);
							// Only the first parsed element is used; the result goes into the
							// shared packageInfo field, which the details dialog and
							// openCreateTask read later.
							packageInfo = XmlMessageCodec.parsePackageInfo(arr.firstElement());
							
							found = true;
							break;
						}
						
					}
					
					String currentFirmwareVersion = AppState.lastItem.getAppVersion();
					
					// check that a <package> element was found and compatible with current device
					if (!found || !isCompatible(packageInfo, currentFirmwareVersion)) {
						showInvalidPackage();
						return;
					}
					else {
						showPackageDetails();
					}
					
				}
				finally {
					zis.close();
				}
				}
				catch (Exception e) {
					e.printStackTrace();
					showInvalidPackage();
				}
				finally {
					dismissProgress();
				}
			}
		}).start();
		
	}	
	
	/*
	 * Check package compatibility with current device firmware
	 * 
	 * @param	info The package to be checked
	 * @param	currentFirmwareVersion The version of current device
	 */
	private boolean isCompatible(ClientInfo info, String currentFirmwareVersion) {
		
		boolean found = false;
		
		// Linear search for an exact string match, e.g. supported ["2.0", "2.1"] with version
		// "2.1" gives true; an empty list gives false.
		for (String action : info.getSupportedActions()) {
			
			if (action.equals(currentFirmwareVersion)) {
				found = true;
				break;
			}
		}
		
		return found;	// package version is compatible
		
	}

	/*
	 * Display details of a valid selected firmware package 
	 */
	private void showPackageDetails() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				LayoutInflater inflater = getLayoutInflater();
				View dialoglayout = inflater.inflate(R.layout.layout_package_details, null);
				
				String close = getResources().getString(R.string.STATUS_CLOSE_BUTTON);
				String title = getResources().getString(R.string.PACKAGE_DETAILS_LABEL);
				
				// These view fields are looked up again from a freshly inflated layout each time
				// the dialog is built.
				versionTextView		=  (TextView) dialoglayout.findViewById(R.id.txtPackageVersion);
				typeTextView		= (TextView) dialoglayout.findViewById(R.id.txtPackageType);
				dateTextView		= (TextView) dialoglayout.findViewById(R.id.txtDate);
				descriptionTextView	= (TextView) dialoglayout.findViewById(R.id.txtDescription);
				publisherTextView	= (TextView) dialoglayout.findViewById(R.id.txtPublisher);
				releaseTypeTextView	= (TextView) dialoglayout.findViewById(R.id.txtReleaseType);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(dialoglayout);
				builder.setInverseBackgroundForced(true);
				
				// The close button is added only when its label resource is non-empty; AlertDialog
				// buttons close the dialog by themselves, so the empty handler is enough.
				if (close != null && close.length() > 0) {
					
					builder.setNeutralButton(close, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//  do nothing
						}
					});
				}
				
				detailsDialog = builder.create();
				
				if (title != null) {
					detailsDialog.setTitle(title);
				}
				
				// bind to views
				versionTextView.setText(packageInfo.getDisplayName());
				
				// Codes 500, 502 and 503 pick a type label; any other code leaves the field blank.
				switch (packageInfo.getDeviceCode()) {
				
					case 500:
						typeTextView.setText(R.string.PACKAGE_DETAILS_TYPE_DEVICE);
						break;
						
					case 502:
						typeTextView.setText(R.string.PACKAGE_DETAILS_TYPE_ENHANCEMENT);
						break;
						
					case 503:
						typeTextView.setText(R.string.PACKAGE_DETAILS_TYPE_OPTIONAL);
						break;
						
					default:
						typeTextView.setText("");
						break;
					
				}
				
				// A date is formatted only for a positive timestamp; otherwise the layout's
				// default text stays.
				if (packageInfo.getTimestamp() > 0) {
					dateTextView.setText(DeviceInfo.formatDate(String.valueOf(packageInfo.getTimestamp()), context));
				}
				
				descriptionTextView.setText(packageInfo.getServer());
				publisherTextView.setText(packageInfo.getSummary());
				releaseTypeTextView.setText(getReleaseType(packageInfo.getDescription()));
				
				detailsDialog.show();
				
				// update the options menu
				supportInvalidateOptionsMenu();
				
			}
			
		});
		
	}
	
	/*
	 * Setup the file list view
	 */
	private void setupListView() {
		
		fileListView = (MultiSelectListView) findViewById(R.id.fileListView);		
		// Single choice, so getCheckedCount in onPrepareOptionsMenu is always 0 or 1.
		fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		selectedName = entries.get(position).name;
		// The "no files" placeholder's name also becomes a path here; since no such entry exists
		// on disk, it falls through to the final else branch.
		selectedFile = new File(currentDirectory + "/" + selectedName);
		
		if (selectedFile.isDirectory()) {
			
			if (selectedFile.canRead()) {
				// The name is pushed before currentDirectory changes, which keeps pathSegments and
				// the directory in step for goUp.
				pathSegments.add(selectedName);
				currentDirectory = new File(selectedFile + "");
				refreshFileList();
				
				adapter.notifyDataSetChanged();
				
				updateCurrentPath();
				supportInvalidateOptionsMenu();
			}
		}
		else if (selectedFile.isFile()) {
			// In SELECT_FILE mode the filter lists only ".zip" files, so every file reaching this
			// branch is a zip.
			readPackageFromZip(selectedFile);
		}
		else {
			// unselect and do nothing
			fileListView.unselectAll();
			supportInvalidateOptionsMenu();
		}
	}
	
	//goes up the browser tree
	private void goUp() {
		
		fileListView.unselectAll();
		supportInvalidateOptionsMenu();
		
		// Cuts the path at the last occurrence of the popped name, e.g.
		// "/storage/emulated/0/Download" with "Download" gives "/storage/emulated/0/".
		String last = pathSegments.remove(pathSegments.size()-1);
		currentDirectory = new File(currentDirectory.toString().substring(0, currentDirectory.toString().lastIndexOf(last)));
		
		// Leaves the list empty; callers must run refreshFileList and notifyDataSetChanged next.
		entries.clear();
	}
	
	//refreshes the file list
	private void refreshFileList()  {
		
		try {
			
			// Creates the folder if it is missing, so listing can go on.
			currentDirectory.mkdirs();
			entries.clear();
			
			// When the folder cannot be read, entries stays empty and no placeholder is added.
			if (currentDirectory.exists() && currentDirectory.canRead())  {
				
				FilenameFilter filter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						
						File sel = new File(dir, filename);
						boolean showReadableFile = showCannotRead || sel.canRead();
						
						// SELECT_DIRECTORY shows readable folders only; SELECT_FILE shows readable
						// folders plus readable ".zip" files; any other action shows everything.
						if (SELECT_DIRECTORY.equals(currentAction)) {
							return sel.isDirectory() && showReadableFile;
						}
						else if (SELECT_FILE.equals(currentAction)) {
							
							if (sel.isFile() && zipSuffix != null) {
								return showReadableFile && sel.getName().endsWith(zipSuffix);
							}
							else {
								return showReadableFile;
							}
						}
						else {
							return true;
						}
					}
				};
				
				String[] fileList1 = currentDirectory.list(filter);				
				
				for (int i = 0 ; i < fileList1.length ; i++) {
					
					File sel = new File(currentDirectory, fileList1[i]);
					
					// A folder that cannot be read keeps the file icon, so it looks different from
					// folders that can be opened.
					int drawableId = R.drawable.ic_file_24dp;
					boolean canRead = sel.canRead();
					if (sel.isDirectory()) {
						if (canRead) {
							drawableId = R.drawable.ic_folder_24dp;
						}
					}
					
					entries.add(i, new FileEntry(fileList1[i], drawableId, canRead));
				}
				
				// A single placeholder row keeps the list from looking blank; its -1 icon means no
				// drawable.
				if (entries.size() == 0) {	// no files found
					entries.add(0, new FileEntry(getString(R.string.DEVICE_INFO_FILES_NOT_FOUND), -1, true));
				}
				else {
					
					// Folders and files are sorted together by name, with no folders-first
					// grouping.
					Collections.sort(entries, new FileNameComparator());
				}
				
			}
			
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * A comparator that compares file names lexicographically
	 */
	private class FileNameComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			
			return compareNames((FileEntry) lhs, (FileEntry) rhs);
		}
		
		public int compareNames(FileEntry lhs, FileEntry rhs) {
			
			// Both names are lower-cased in the default locale, so "b.zip" sorts before "C".
			return lhs.name.toLowerCase(Locale.getDefault())
					.compareTo(rhs.name.toLowerCase(Locale.getDefault()));
		}
	};

	//generates list of path fragments for current file
	private void buildPathSegments() {
		
		pathSegments.clear();
		
		// "/storage/emulated/0" splits into ["", "storage", "emulated", "0"]; the leading empty
		// segment makes the joined path start with "/".
		String[] fragments = currentDirectory.getAbsolutePath().split("/");
		
		for (int i = 0; i < fragments.length; i++) {
			pathSegments.add(fragments[i]);
		}
	}
	
	/*
	 * Return the path of selected directory from this screen
	 */
	private void returnSelectedDirectory() {
		
		// The result intent carries the chosen folder under "FILE_PATH" and is set on the parent
		// activity when this screen is embedded.
		Intent intent = new Intent(context, SelectPackageScreen.class);
		intent.putExtra("FILE_PATH", currentDirectory.getAbsolutePath()); 
		
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		}
		else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		
		finish();
	}
	
	/*
	 * Open the create firmware task screen
	 * 
	 * @param	filePath The path of the selected firmware package file
	 */
	private void openCreateTask(String filePath) {
		
		// The file path goes in an extra, and the parsed package goes through the static field,
		// which is assigned before the screen starts.
		Intent intent = new Intent(context, CreateDirectFirmwareTaskScreen.class);
		intent.putExtra(returnFileParameter, filePath);
		
		// assign the static package info
		CreateDirectFirmwareTaskScreen.mPackage = packageInfo;
		
		// Also set as this screen's result, before onOptionsItemSelected finishes the activity.
		setResult(Activity.RESULT_OK, intent);
		
		startActivity(intent);
	}
	
	/*
	 * Set the initial directory
	 */
	private void setInitialDirectory() {
		
		File startDirectory = Environment.getExternalStorageDirectory();
		
		// Falls back to the file system root when external storage is not a readable folder.
		if (startDirectory.isDirectory() && startDirectory.canRead()) {
			currentDirectory = startDirectory;
		}
		else {
			currentDirectory = new File("/");
		}
		
	}		
	
	/*
	 * Show "package already exists" dialog
	 */
	private void showAlreadyExists() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Dialog.promptMe(context, R.string.PACKAGE_ALREADY_EXISTS, R.string.STATUS_OK_BUTTON, null);
			}
		});
	}
	
	/*
	 * Show "invalid package" dialog
	 */
	private void showInvalidPackage() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Dialog.promptMe(context, R.string.INVALID_PACKAGE, R.string.STATUS_OK_BUTTON, null);
				fileListView.unselectAll();
				supportInvalidateOptionsMenu();
			}
		});
	}
	
	/*
	 * Show "not enough memory" dialog
	 */
	private void showMemoryFull() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Dialog.promptMe(context, R.string.GET_DATA_MEMORY_FULL, R.string.STATUS_OK_BUTTON, null);
			}
		});
	}
	
	/*
	 * Display a progress dialog
	 */
	private void showProgress() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Dialog.showProgressDialog(FileBrowserScreen.this, "");
			}
		});
		
	}

	private void updateCurrentPath() {
		
		fileListView.unselectAll();
		String path = "";
		
		// Joining the segments of "/storage/emulated/0" gives "/storage/emulated/0/".
		for (int i = 0; i < pathSegments.size(); i++) {
			path += pathSegments.get(i) + "/";
		}
		
		if (pathSegments.size() == 0) {
			path = "/";
		}
		
		StringBuffer pathBuffer = new StringBuffer(path);
		
		// In SELECT_DIRECTORY mode, the target file name is appended so the label shows the full
		// save path.
		if (currentAction.equals(SELECT_DIRECTORY) && getIntent().getExtras().containsKey("FILE_NAME")) {
			pathBuffer.append(getIntent().getStringExtra("FILE_NAME"));
		}
		
		TextView currentDirectoryTextView = (TextView) findViewById(R.id.currentDirectoryTextView);
		currentDirectoryTextView.setText(pathBuffer.toString());
		
	}

	@Override
	public void onBackPressed() {
		
		fileListView.unselectAll();
		
		String path = "";
		
		for (int i = 0; i < pathSegments.size(); i++) {
			path += pathSegments.get(i) + "/";
		}
		
        File sdCardRoot = Environment.getExternalStorageDirectory();
		
		// Finishes at the storage root, e.g. "/storage/emulated/0/" equal to the root path
		// plus "/", or when no segments remain; anywhere else it moves up one level.
		if (pathSegments.isEmpty() || path.equals(sdCardRoot.getPath() + "/")) {
			finish();
		}
		else {
			goUp();
			refreshFileList();
			adapter.notifyDataSetChanged();
			updateCurrentPath();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_file_browser, menu);
		
		if (currentAction.equals(SELECT_DIRECTORY)) {
			menu.findItem(R.id.next).setIcon(R.drawable.ic_save_24dp);
			menu.findItem(R.id.next).setTitle(R.string.STATUS_SAVE_BUTTON);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case R.id.next:
				
				if (currentAction.equals(SELECT_DIRECTORY)) {
					
					// Checks in order: an existing final or ".tmp" file, then free storage, and
					// only then returns the folder.
					if (packageFileExists()) {	// package already exists
						showAlreadyExists();
						return true;
					}
					else if (DeviceInfo.getAvailableStorage() - (-1) < 0) {	// not enough storage
						showMemoryFull();
						return true;
					}
					else {
						returnSelectedDirectory();
					}
				}
				else {
					openCreateTask(selectedFile.getAbsolutePath());
				}
				
				finish();
				return true;
				
			// The toolbar home button finishes with RESULT_CANCELED, on the parent when this
			// screen is embedded.
			case android.R.id.home:
				
				if (getParent() == null) {
					setResult(Activity.RESULT_CANCELED);
				}
				else {
					getParent().setResult(Activity.RESULT_CANCELED);
				}
				
				finish();
				return true;
				
		}
		
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Check if the specified package file already exists
	 */
	private boolean packageFileExists() {
		
		// Expects the launching intent to carry a "FILE_NAME" extra, the same one
		// updateCurrentPath appends.
		String fileName = getIntent().getExtras().getString("FILE_NAME");		
		String finalPath = currentDirectory.getAbsolutePath() + "/" + fileName;
		String temporaryPath = finalPath + tempSuffix;
		
		File finalFile = new File(finalPath);
		File temporoaryFile = new File(temporaryPath);
		
		return (finalFile.exists() || temporoaryFile.exists());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Next is always enabled when choosing a folder; when choosing a file, it needs one
		// checked row.
		boolean isEnabled = !currentAction.equals(SELECT_FILE) || (fileListView.getCheckedCount() != 0);
		menu.findItem(R.id.next).setEnabled(isEnabled);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
/********************************************************************************************
 *  A directory entry
 *******************************************************************************************/
	
	private class FileEntry {
		
	    /**
	     * A row's display name and icon resource; -1 marks the placeholder with no icon.
	     */
	    public String name;
		public int iconResId;
				
		public FileEntry(String name, int iconResId, boolean canRead) {
			this.name = name;
			this.iconResId = iconResId;
		}
				
		@Override
		public String toString() {
			// ArrayAdapter shows this text in text1.
			return name;
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Matches the registration in onCreate.
		if (currentFirmwareTextView != null) {
			unregisterReceiver(deviceReceiver);
		}
		super.onDestroy();
	}
	
}
