/*
 * Lets the user choose Feed or Eject for the count timing setting from a single-choice list, and
 * writes the choice into MModeListScreen.savedTemplate. onCreate builds the two-item list and
 * attaches a click handler, which records FEED or EJECT and marks a change when the choice differs
 * from the loaded value. onCreate then calls loadSettings to check the stored option. onPause and
 * finish save when changed and raise dirty, and finish returns dirty as the IS_DIRTY extra. A
 * reset reloads from MModeListScreen.originalModes and compares the result against the option that
 * was checked before.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.app.state.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U260 extends BaseScreen {

	private Vector<String> requestIds;
	private Map<String, MaintenanceRequest> settingsMap;

	private ToolbarHelper helper;

	LinearLayout optionsLayout;
	ArrayList<String> optionValues;
	ArrayAdapter<String> optionsAdapter;
	ListView optionsList;

	private boolean dirty = false;
	private boolean changed = false;

	/**
	 * Value read from the SETTING_COUNT_TIMING request. selectedValue stays null until a load or
	 * click sets it, and while it is null the options layout is not made visible.
	 */
	private String initialValue=null;
	private String selectedValue=null;

	/**
	 * Positions of Feed and Eject in optionValues; the click handler and loadSettings both depend
	 * on this order.
	 */
	private final int FEED_INDEX = 0;
	private final int EJECT_INDEX = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_u260);

		helper = new ToolbarHelper(this);
		helper.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setPermissionManager(this);

		if (allRequiredPermissionsGranted() && AppState.appContext != null) {

			//set u260 description
			TextView txtU260Desc = (TextView)findViewById(R.id.txtU260Desc);
			txtU260Desc.setText(this.getString(R.string.MM_U260_NAME).toUpperCase(Locale.ENGLISH));

			optionsLayout = (LinearLayout) findViewById(R.id.linear_260);
			optionsList = (ListView) findViewById(R.id.listView1);

			//setup array list for list items
			optionValues = new ArrayList<String>();
			optionValues.add("Feed"); //index 0
			optionValues.add("Eject"); //index 1

			//create list view adapter
			optionsAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_radio_list_item, optionValues);
			optionsList.setAdapter(optionsAdapter);
			optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Example: tapping position 1 sets EJECT, and if the loaded value was FEED,
					// changed becomes true. Tapping back to the original does not clear it.
					switch(position) {
					case FEED_INDEX: //Feed
						selectedValue = "FEED";
						//do a compare with initial on change
						if (!selectedValue.equals(initialValue)) changed = true;
						break;

					case EJECT_INDEX: //Eject
						selectedValue = "EJECT";
						if (!selectedValue.equals(initialValue)) changed = true;
						break;					

					default:
						break;
					}
				}
			});

			// load settings
			loadSettings();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() { 

		// dirty is raised only when a save happens, here or in finish, not on a mere click.
		if (changed) {
			dirty = true;
			saveSettings();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		this.finish();
	}

	@Override 
	public void finish() { 

		if (allRequiredPermissionsGranted()) {
			if (changed) {
				dirty = true;
				saveSettings();
			}

			Intent activityResult = new Intent();
			activityResult.putExtra("IS_DIRTY", dirty);

			if (getParent() == null) {
				setResult(RESULT_OK, activityResult);           
			}
			else {
				getParent().setResult(RESULT_OK, activityResult);
			}
		}

		// This runs even when permissions are missing, so the screen always closes, but then
		// without a result.
		super.finish(); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reset_only, menu);				
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.reset:
			refreshDeviceStatus();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	private void refreshDeviceStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.questionMe(U260.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						// Reload the original values
						settingsMap = MModeListScreen.originalModes;
						loadSettings();
					}
				}, null);
			}
		});
	}


	private void loadSettings() {

		boolean reloaded = false;

		AccessLogger.getInstance().logDevice("setValues()", "DEBUG: ");

		requestIds = MModeListScreen.listOfRequestIDs;

		String tmp = new String();


		// On the first load, changed is cleared and the displayed modes are used. On a reset, the
		// option checked before the reload is remembered in tmp so that a difference can be
		// detected afterwards.
		if (settingsMap == null) {

			changed = false;
			settingsMap = MModeListScreen.modesToDisplay;

		} else {

			reloaded = true;

			if (optionsList.isItemChecked(FEED_INDEX)){        
				tmp = "FEED";
			} else {
				tmp = "EJECT";
			}
		}

		for (int i = 0; i < requestIds.size(); i++) {

			String id = requestIds.get(i);
			MaintenanceRequest item = (MaintenanceRequest) settingsMap.get(id);
			if (item != null){
				if ( id.equals("SETTING_COUNT_TIMING") ){
					AccessLogger.getInstance().logDevice("u260: setting_count_timing.", "DEBUG: ");
					initialValue = item.getFirstValue();
					// Any stored value other than FEED checks Eject.
					if (initialValue.equals("FEED")) {  
						selectedValue="FEED";
						optionsList.setItemChecked(FEED_INDEX, true);
					} else {  
						selectedValue="EJECT";
						optionsList.setItemChecked(EJECT_INDEX, true);	
					}
				}
				showSelectedOption();

			}
		}

		// Example: Feed was checked and the original value is EJECT. After the reload
		// selectedValue is EJECT, which differs from tmp, so changed is set and the reset gets
		// saved.
		if (reloaded) {

			if (!selectedValue.equals(tmp))  {    				
				changed = true;
			} 
		}

	}


	private void showSelectedOption() {
		if (selectedValue != null) optionsLayout.setVisibility(View.VISIBLE);		
	}

	//update local map and save out MaintenanceRequest2 only into global
	private void saveSettings() {
		Map<String, MaintenanceRequest> tmpSettingsMap = new HashMap<String, MaintenanceRequest>();
		// The template reference is assigned back to MModeListScreen.savedTemplate at the end,
		// even when it was null or left unedited.
		MaintenanceRequest2 tmpRequest = MModeListScreen.savedTemplate;
		MaintenanceRequest request;

		if ((tmpRequest != null) && !tmpRequest.copyItems().isEmpty()) {
			tmpSettingsMap = tmpRequest.copyItems();

			if (selectedValue!=null) {
				request = (MaintenanceRequest) tmpSettingsMap.get("SETTING_COUNT_TIMING");
				request.setFirstValue(selectedValue);
				tmpRequest.putItem(request);			
			} 
		}
		MModeListScreen.savedTemplate = tmpRequest;
	}


}
