/*
 * Lets the user pick which snapshot types are stored, shown as eight checkboxes that map to the
 * power-of-two codes 1 through 128. onCreate binds the boxes, then loadSettings fills them from
 * SnapshotSettings. Leaving through back or the home item calls saveSelection, which writes the
 * checked codes back and reports whether none were checked. When nothing is checked, nothing is
 * written, a prompt is shown and the screen stays open.
 */
package com.galmerio.kfs.ui.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.galmerio.kfs.R;
import com.galmerio.kfs.database.SnapshotSettings;
import com.galmerio.kfs.ui.components.Dialog;

import java.util.Vector;

public class SnapshotSettingScreen extends AppCompatActivity {

	private CheckBox statusCheckBox;
	private CheckBox statusServiceCheckBox;
	private CheckBox networkStatusCheckBox;
	private CheckBox maintenanceCheckBox;
	private CheckBox applicationCheckBox;
	private CheckBox eventCheckBox;
	private CheckBox usbLogCheckBox;
	private CheckBox faxReportCheckBox;
	
	/**
	 * Obtained during construction, before onCreate runs, with the activity itself passed in;
	 * loadSettings reads from it and saveSelection writes to it.
	 */
	private SnapshotSettings settingsManager = SnapshotSettings.getInstance(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_snapshot_settings);
		
		statusCheckBox = (CheckBox) findViewById(R.id.statusCheckbox);
		statusServiceCheckBox = (CheckBox) findViewById(R.id.statusServicecheckBox);
		networkStatusCheckBox = (CheckBox) findViewById(R.id.netwrokStatusCheckBox);
		maintenanceCheckBox = (CheckBox) findViewById(R.id.maintenanceCheckBox);
		applicationCheckBox = (CheckBox) findViewById(R.id.applicationCheckBox);
		eventCheckBox = (CheckBox) findViewById(R.id.eventcheckBox);
		usbLogCheckBox = (CheckBox) findViewById(R.id.usbLogCheckBox); 
		faxReportCheckBox = (CheckBox) findViewById(R.id.faxReportCheckBox);

		// Must come after every findViewById above, because loadSettings dereferences all eight
		// checkbox fields.
		loadSettings();

		getSupportActionBar().setHomeButtonEnabled( true );

		setTitle( R.string.SNAPSHOT_SETTINGS_TITLE );
	}

	@Override
	public void onBackPressed() {
		// A true result means no box was checked and nothing was saved, so the prompt keeps the
		// user here instead of finishing.
		boolean noSnapshotSettingSelected = saveSelection();
		if(noSnapshotSettingSelected){
			Dialog.promptMe(this, R.string.SNAPSHOT_SETTINGS_NO_REPORT, R.string.STATUS_OK_BUTTON, null);
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		switch( menuItem.getItemId() ) {
			case android.R.id.home:{
				// Same save-then-finish path as onBackPressed; true is returned whether or not the
				// screen closes, so the item counts as handled.
				boolean noSnapshotSettingSelected = saveSelection();
				if(noSnapshotSettingSelected){
					Dialog.promptMe(this, R.string.SNAPSHOT_SETTINGS_NO_REPORT, R.string.STATUS_OK_BUTTON, null);
				} else {
					finish();
				}
				return true;
			}
			default:{
				return super.onOptionsItemSelected( menuItem );
			}
		}
	}

	/**
	 * An empty stored array gives the defaults: the first six boxes checked, USB log and fax
	 * report unchecked. Otherwise every box is cleared first and only boxes whose code appears are
	 * checked. Codes outside the eight cases are ignored and duplicates have no extra effect; for
	 * example, stored {1, 32, 1} checks only status and event.
	 */
	private void loadSettings() {
		int[] settings = settingsManager.getSnapshotTypes();
		if(settings.length <= 0){
			statusCheckBox.setChecked(true);
			statusServiceCheckBox.setChecked(true);
			networkStatusCheckBox.setChecked(true);
			maintenanceCheckBox.setChecked(true);
			applicationCheckBox.setChecked(true);
			eventCheckBox.setChecked(true);
			usbLogCheckBox.setChecked(false);
			faxReportCheckBox.setChecked(false);
		} else {
			statusCheckBox.setChecked(false);
			statusServiceCheckBox.setChecked(false);
			networkStatusCheckBox.setChecked(false);
			maintenanceCheckBox.setChecked(false);
			applicationCheckBox.setChecked(false);
			eventCheckBox.setChecked(false);
			usbLogCheckBox.setChecked(false);
			faxReportCheckBox.setChecked(false);
			// each stored snapshot type is a single bit flag
			for(int setting : settings){
				switch(setting){
				case 1:
					statusCheckBox.setChecked(true);
					break;
				case 2:
					statusServiceCheckBox.setChecked(true);
					break;
				case 4:
					networkStatusCheckBox.setChecked(true);
					break;
				case 8:
					maintenanceCheckBox.setChecked(true);
					break;
				case 16:
					applicationCheckBox.setChecked(true);
					break;
				case 32:
					eventCheckBox.setChecked(true);
					break;
				case 64:
					usbLogCheckBox.setChecked(true);
					break;
				case 128:
					faxReportCheckBox.setChecked(true);
					break;
				}
			}
		}
	}

	/**
	 * Collects the codes of the checked boxes in fixed ascending order, copies them into an int
	 * array and hands it to saveSettings. For example, status and maintenance checked gives {1,
	 * 8}. Returns true only when no box is checked, and in that case saveSettings is not called,
	 * so the earlier stored selection is left as it was.
	 */
	private boolean saveSelection() {
		boolean status = statusCheckBox.isChecked();
		boolean statusService = statusServiceCheckBox.isChecked();
		boolean networkStatus = networkStatusCheckBox.isChecked();
		boolean maintenance = maintenanceCheckBox.isChecked();
		boolean application = applicationCheckBox.isChecked();
		boolean event = eventCheckBox.isChecked();
		boolean usbLog = usbLogCheckBox.isChecked();
		boolean faxReport = faxReportCheckBox.isChecked();
		boolean noSnapshotSettingSelected = false;
		
		Vector<Integer> newSettings = new Vector<Integer>();
		
		if (status) {
			newSettings.add(1);
		} 
		
		if (statusService) {
			newSettings.add(2);
		}
		
		if (networkStatus) {
			newSettings.add(4);
		}
		
		if(maintenance) {
			newSettings.add(8);
		}
		
		if (application){
			newSettings.add(16);
		}
		
		if (event){
			newSettings.add(32);
		}
		
		if (usbLog) {
			newSettings.add(64);
		}
		
		if(faxReport) {
			newSettings.add(128);
		}
		
		// The Vector is copied element by element because saveSettings takes a primitive int
		// array.
		if(newSettings.size() > 0){
			int intArray[] = new int[newSettings.size()];
			for (int i = 0; i < newSettings.size(); i++) {
				intArray[i] = newSettings.get(i);
			}
			settingsManager.saveSettings(intArray, true);
		} else {
			noSnapshotSettingSelected = true;
		}
		
		return noSnapshotSettingSelected;
	}
}
