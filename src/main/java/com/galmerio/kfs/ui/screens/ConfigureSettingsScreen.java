/*
 * Lets the user choose whether firmware downloads go to an SD card folder or the internal folder,
 * saving the choice through AppPreferences.setFwDownloadFolder. On creation it closes itself
 * unless permissions are granted and AppState.appContext is set. The checkbox is set from the
 * saved preference and is disabled, with the preference reset to internal, when no separate SD
 * folder is found. Two public static helpers build the folder paths and can be called from other
 * screens.
 */
package com.galmerio.kfs.ui.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.util.AppPreferences;

import java.io.File;

public class ConfigureSettingsScreen extends BaseScreen {
	
	/**
	 * The activity itself, used wherever a Context is needed.
	 */
	private final Context context = this;
	private ToolbarHelper settingsController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The permission manager is registered before allRequiredPermissionsGranted is checked in
		// refreshDeviceStatus.
		setPermissionManager(this);
		refreshDeviceStatus();
	}
	
	private void refreshDeviceStatus() {
		
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			finish();  
		} else {
			setContentView(R.layout.layout_configure_settings);
			
			settingsController = new ToolbarHelper(this);
			settingsController.setupToolbar();
			
			// Show back button
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			CheckBox useSDCardCB = (CheckBox) findViewById(R.id.configureSettingsUseSDCardCheckBox);
			// Both state calls run before the listener is attached, so their setChecked calls do
			// not write the preference a second time; the disable step runs last and overrides the
			// first.
			updateCheckBoxState(useSDCardCB);
			disableSdCardOption(useSDCardCB);
			
			useSDCardCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override		
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
					String downloadFolder;					
					// when the checkbox is checked, we need to use the SD card folder					
					if (isChecked) {						
						// When no SD folder can be found, checking the box still saves the
						// internal folder.
						downloadFolder = getSdCardFolder();						
						// get the Internal download folder if SD card does not exist					
						if (downloadFolder.isEmpty()) {							
							downloadFolder = getInternalFolder();						
						}					
					} else {						
						// the checkbox is not checked, use the default internal folder					 						
						downloadFolder = getInternalFolder();					
					}										
					AppPreferences.setFwDownloadFolder(context, downloadFolder);				
				}
			});		
		}
	}	
	
	private void updateCheckBoxState(CheckBox useSDCardCB) {
		String internalFolder = getInternalFolder();		
		String sdFolder = getSdCardFolder();		
		String downloadFolderPref = AppPreferences.getFwDownloadFolder(context);		
		// The box is checked only when a separate SD folder exists and the saved preference equals
		// it; otherwise it keeps its unchecked or layout state.
		if (sdFolder.isEmpty() || sdFolder.equals(internalFolder)) {			
			useSDCardCB.setChecked(false);		
		} else {			
			if (downloadFolderPref.equals(sdFolder)) {				
				useSDCardCB.setChecked(true);			
			}		
		}	
	}	
	
	private void disableSdCardOption(CheckBox useSDCardCB) {		
		if (getSdCardFolder().isEmpty() || getSdCardFolder().equals(getInternalFolder())) {			
			useSDCardCB.setChecked(false);		
			useSDCardCB.setEnabled(false);			
			// Forces the saved folder back to internal so a stale SD path is not kept.
			AppPreferences.setFwDownloadFolder(context, getInternalFolder());			
		}	
	}		
	private String getSdCardFolder() {		
		return getSdCardDownloadFolder(this.getResources(), this.context);	
	} 
	
	/**
	 * First takes the first path from the resource list that is an existing, writable directory;
	 * on KitKat and later it then scans the app's external files directories. The chosen folder is
	 * created, and an empty string is returned when it is not a directory afterwards.
	 */
	public static String getSdCardDownloadFolder(Resources res, Context context) {
		String downloadFolder = "";
		String[] sdCardPaths = res.getStringArray(R.array.sdCard_path_list);
		
		// lookup all known SD card paths see if we can find one
		for (String sdCardPath : sdCardPaths) {
			File sdCardFile = new File(sdCardPath);
			if (sdCardFile.exists() && sdCardFile.isDirectory()) {
				// Check if this is writable
				if (sdCardFile.canWrite()) {
					String sdRootPath = resolveStoragePath(context, sdCardPath);
					downloadFolder = sdRootPath + "/KFS/downloads";
					break;
				}									
			}
		}	
		
		// if nothing;troll through all dirs on Android KitKat+ see if we can find one
		if (downloadFolder.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = context.getExternalFilesDirs(null);
			String rootDir = "";
			boolean sdPresent = false;
			String sdCardDir = "";
			for (File dir : dirs) {
				if (dir != null) {
					String path = dir.getPath();
					// Keeps the part before "/Android", e.g.
					// "/storage/card/Android/data/app/files" gives "/storage/card".
					String[] split = path.split("/Android");
					rootDir = split[0];
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					    // API 21 checks removability per directory; older versions need the volume
					    // mounted and either a secondary directory or a removable primary one.
					    sdPresent = Environment.isExternalStorageRemovable(dir);
					} else {
	                    final String state = EnvironmentCompat.getStorageState(dir);
	                    sdPresent = Environment.MEDIA_MOUNTED.equals(state)
	                            && (dir != dirs[0] || Environment.isExternalStorageRemovable());
					}
					
				} else {
					sdPresent = false;
				}
				// Later removable directories overwrite earlier ones, so the last match wins; on
				// API 21 and later the folder sits inside the app directory, on older versions
				// under the volume root.
				if (sdPresent) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					    sdCardDir = dir + "/KFS/downloads";
					} else {
					    sdCardDir = rootDir + "/KFS/downloads";
					}
				}
			}
			downloadFolder = sdCardDir;
		}										

		File sdCardDir = new File(downloadFolder);		
		sdCardDir.mkdirs();		
		if (!sdCardDir.isDirectory()) { 
			// isDirectory() confirms the folder was actually created
			downloadFolder = "";
		}
		return downloadFolder;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String resolveStoragePath(Context context, String sdCardPath) {
		String rootDir = sdCardPath;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		
			File[] dirs = context.getExternalFilesDirs(null); // Require KitKat
			// /storage/emulated/0/Android/data/com.galmerio.kfs/files"
			// /storage/6CE9-0F18/Android/data/com.galmerio.kfs/files"
			if (dirs == null)
				return rootDir;
			
			for (File dir : dirs) {
				String path;
				if (dir != null) {
					path = dir.getPath();
				} else
					path = "null";
				
				if (path.contains(sdCardPath)) {
					rootDir = path;
					return rootDir;
				}
			}
		}
		
		return rootDir;
	}
	
	private String getInternalFolder() {		
		return getInternalDownloadFolder(context);	
	}	
	
	public static String getInternalDownloadFolder(Context context) {		
		// The internal folder is the FileHandler base path plus "/downloads".
		return FileHandler.getBasePath(context) + "/downloads";	
	}	
	@Override		
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {				
			case android.R.id.home: 					
				// Up closes the activity, and the item is still passed on to the superclass.
				finish(); 
				break;			
		}				
		return super.onOptionsItemSelected(item);	
	}	
	@Override	
	public void onBackPressed() {		
		finish();		
		super.onBackPressed();	
	}
}
