/*
 * Lets the user pick the count-threshold type for full colour, mono colour and monochrome from
 * three drop-downs, and writes the picks into the shared template held by MModeListScreen.
 * onCreate loads the option label table and calls loadSettings. loadSettings walks
 * MModeListScreen.listOfRequestIDs, fills each spinner from the matching request's enum members,
 * and shows only the rows whose request exists. Spinner listeners turn the shown label back into a
 * code and raise changed and dirty when it differs from the loaded value. onPause and finish save
 * when changed, and finish hands dirty back to the caller as the IS_DIRTY extra.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.util.SettingOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U253 extends BaseScreen {

	/**
	 * Order in which request ids are visited; it is taken again from
	 * MModeListScreen.listOfRequestIDs on every load.
	 */
	private Vector<String> requestIds;
	/**
	 * Requests keyed by id. It stays null until the first load, which fills it from
	 * MModeListScreen.modesToDisplay; a reset replaces it with MModeListScreen.originalModes.
	 */
	private Map<String, MaintenanceRequest> settingsMap;

	private ToolbarHelper helper;

	private Spinner fullColorSpinner;
	private Spinner monoColorSpinner;
	private Spinner monochromeSpinner;

	private TextView fullColorLabel;
	private TextView monoColorLabel;
	private TextView monochromeLabel;

	/**
	 * Maps an option code to the text shown in a spinner; both the spinner entries and the initial
	 * selection are built through it.
	 */
	private BiMap<String, String> typeLabels;
	/**
	 * The listeners look this up with the shown label to get back the code that is written into
	 * the request.
	 */
	private BiMap<String, String> typeCodes;

	private String fullColorValue;
	private String monoColorValue;
	private String monochromeValue;

	/**
	 * Values read from each request at load time; each listener compares its new code against one
	 * of these to decide whether anything changed.
	 */
	private String initialFullColor;
	private String initialMonoColor;
	private String initialMonochrome;

	/**
	 * changed decides whether to save, and dirty is returned as IS_DIRTY. Both are only ever set
	 * to true, so picking the original value again does not clear them.
	 */
	private boolean dirty = false;
	private boolean changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_u253);
		setTitle(R.string.MM_U253);

		helper = new ToolbarHelper(this);
		helper.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setPermissionManager(this);

		//set u253 description
		TextView txtU253Desc = (TextView)findViewById(R.id.txtU253Desc);
		txtU253Desc.setText(this.getString(R.string.MM_U253_NAME).toUpperCase(Locale.ENGLISH));

		//gain handle to spinners
		fullColorSpinner = (Spinner) findViewById(R.id.spnFullColor);
		monoColorSpinner = (Spinner) findViewById(R.id.spnMonoColor);
		monochromeSpinner = (Spinner) findViewById(R.id.spnMonochrome);

		//gain handle to spinner labels
		fullColorLabel = (TextView) findViewById(R.id.txtFullColor);
		monoColorLabel = (TextView) findViewById(R.id.txtMonoColor);
		monochromeLabel = (TextView) findViewById(R.id.txtMonochrome);

		// Without the required permissions or an app context, the screen closes before any spinner
		// or table is set up.
		if (allRequiredPermissionsGranted() && AppState.appContext != null) {
			typeLabels = HashBiMap.create();
			// The full-colour key's option table is used for all three spinners, so the same label
			// and code pairs apply to mono colour and monochrome.
			typeLabels = SettingOptions.getInstance(this).getOptions("SETTING_COUNT_THRESHOLD_FULL_COLOR");
			typeCodes = typeLabels.inverse();
			// load settings
			loadSettings();
		} else
			finish();
	}

	@Override
	protected void onPause() { 
		// Saving on pause as well as in finish lets the choices reach the template even when the
		// activity is left without finishing.
		if (changed) saveSettings();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		this.finish();
	}

	@Override 
	public void finish() { 

		// When permissions are missing, nothing is saved and no result is set.
		if (allRequiredPermissionsGranted()) {
			if (changed) saveSettings();

			Intent activityResult = new Intent();
			activityResult.putExtra("IS_DIRTY", dirty);

			// An activity hosted in a parent must set the result on the parent for it to reach the
			// caller.
			if (getParent() == null) {
				setResult(RESULT_OK, activityResult);           
			}
			else {
				getParent().setResult(RESULT_OK, activityResult);
			}

		}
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
				// Only the positive button's listener reloads the screen; the null listener leaves
				// everything as it is on cancel.
				Dialog.questionMe(U253.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, 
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

		changed = false;

		// List of requests
		requestIds = MModeListScreen.listOfRequestIDs;

		// A null map means this is the first load; a non-null map means a reset has already put
		// the originals in place.
		if (settingsMap == null) {
			settingsMap = MModeListScreen.modesToDisplay;
		} else {
			changed = true;
			dirty = true;
		}

		for (int i = 0; i < requestIds.size(); i++) {
			TextView spinnerLabel = null;
			Spinner spinner = null;

			// General operators
			Vector<String> entries;
			ArrayAdapter<String> adapter;

			String id = requestIds.get(i);
			MaintenanceRequest request = (MaintenanceRequest) settingsMap.get(id);

			// An id with no request in the map leaves its row at the visibility set in the layout.
			if (request != null){

				if (id.equals("SETTING_COUNT_THRESHOLD_FULL_COLOR")) {    		
					initialFullColor = request.getFirstValue();
					fullColorValue = initialFullColor;
					spinnerLabel = fullColorLabel;
					spinner = fullColorSpinner;

					for (ParameterInfo pi : request.getParameters()) {
						// Only ENUM_COUNT_THRESHOLD_TYPE parameters feed a spinner, and each valid
						// enum member becomes one entry, in member order, through typeLabels.
						if (pi.getParameterType().equalsIgnoreCase("ENUM_COUNT_THRESHOLD_TYPE")) {
							entries = new Vector<String>();

							for (String enumKey : pi.getValidEnumMembers()){
								entries.add(typeLabels.get(enumKey));
							}

							// create adapter, set selection
							adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, entries);

							fullColorSpinner.setAdapter(adapter);
							// The selection is set before the listener is attached. If the spinner
							// later reports this selection, the code equals the initial value and
							// no flag is raised.
							fullColorSpinner.setSelection(adapter.getPosition(typeLabels.get(initialFullColor)));
							fullColorSpinner.setOnItemSelectedListener(fullColorListener);
						}
					}
				} else if (id.equals("SETTING_COUNT_THRESHOLD_MONO_COLOR")) {
					initialMonoColor = request.getFirstValue();
					monoColorValue = initialMonoColor;
					spinnerLabel = monoColorLabel;
					spinner = monoColorSpinner;

					for (ParameterInfo pi : request.getParameters()) {
						if (pi.getParameterType().equalsIgnoreCase("ENUM_COUNT_THRESHOLD_TYPE")) {
							entries = new Vector<String>();

							for (String enumKey : pi.getValidEnumMembers()){
								entries.add(typeLabels.get(enumKey));
							}

							// create adapter, set selection
							adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, entries);

							monoColorSpinner.setAdapter(adapter);
							monoColorSpinner.setSelection(adapter.getPosition(typeLabels.get(initialMonoColor)));
							monoColorSpinner.setOnItemSelectedListener(monoColorListener);
						}
					}
				} else if (id.equals("SETTING_COUNT_THRESHOLD_MONOCHROME")) {
					initialMonochrome = request.getFirstValue();
					monochromeValue = initialMonochrome;
					spinnerLabel = monochromeLabel;
					spinner = monochromeSpinner;

					for (ParameterInfo pi : request.getParameters()) {
						if (pi.getParameterType().equalsIgnoreCase("ENUM_COUNT_THRESHOLD_TYPE")) {
							entries = new Vector<String>();

							for (String enumKey : pi.getValidEnumMembers()){
								entries.add(typeLabels.get(enumKey));
							}

							// create adapter, set selection
							adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, entries);

							monochromeSpinner.setAdapter(adapter);
							monochromeSpinner.setSelection(adapter.getPosition(typeLabels.get(initialMonochrome)));
							monochromeSpinner.setOnItemSelectedListener(monochromeListener);
						}
					}
				}

				// A row becomes visible only after its request was found, and saveSettings later
				// uses that visibility to decide which values to write.
				showSpinnerRow(spinnerLabel, spinner);
			}

		}

	}

	private void showSpinnerRow(TextView label, ViewGroup spinner) {
		// Ids other than the three thresholds leave both label and spinner null, so nothing is
		// shown for them.
		if (label == null || spinner == null) return;
		label.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
	}    


	private void saveSettings() {

		Map<String, MaintenanceRequest> tmpSettingsMap = new HashMap<String, MaintenanceRequest>();
		MaintenanceRequest2 tmpRequest;
		MaintenanceRequest request;

		// Saving only happens when the template exists and has items; otherwise the chosen values
		// stay only in the fields.
		if ((MModeListScreen.savedTemplate != null) && !MModeListScreen.savedTemplate.copyItems().isEmpty()) {
			tmpRequest = MModeListScreen.savedTemplate;
			// The copy is used only to fetch each request; the edited request is then put back
			// into the template itself through putItem.
			tmpSettingsMap = tmpRequest.copyItems();

			// A spinner is visible only if its request was found at load time, so only those keys
			// are fetched and overwritten.
			if (fullColorSpinner.getVisibility() == View.VISIBLE) {
				request = (MaintenanceRequest) tmpSettingsMap.get("SETTING_COUNT_THRESHOLD_FULL_COLOR");
				request.setFirstValue(fullColorValue);
				tmpRequest.putItem(request);
			} 

			if (monoColorSpinner.getVisibility() == View.VISIBLE) {
				request = (MaintenanceRequest) tmpSettingsMap.get("SETTING_COUNT_THRESHOLD_MONO_COLOR");
				request.setFirstValue(monoColorValue);
				tmpRequest.putItem(request);
			}

			if (monochromeSpinner.getVisibility() == View.VISIBLE) {
				request = (MaintenanceRequest) tmpSettingsMap.get("SETTING_COUNT_THRESHOLD_MONOCHROME");
				request.setFirstValue(monochromeValue);
				tmpRequest.putItem(request);
			}
		}
	}


	/**
	 * Example: choosing a label maps through typeCodes to its code, and if that code differs from
	 * initialFullColor, both changed and dirty become true.
	 */
	AdapterView.OnItemSelectedListener fullColorListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			String selection = (String) parentView.getItemAtPosition(position); 
			fullColorValue = (String) typeCodes.get(selection);

			if (!initialFullColor.equals(fullColorValue)) {
				changed = true;
				dirty = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	};

	/**
	 * Does the same for mono colour, comparing against initialMonoColor.
	 */
	AdapterView.OnItemSelectedListener monoColorListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			String selection = (String) parentView.getItemAtPosition(position);	 
			monoColorValue = (String) typeCodes.get(selection);			

			if (!initialMonoColor.equals(monoColorValue)) {
				changed = true;
				dirty = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}; 

	/**
	 * Does the same for monochrome, comparing against initialMonochrome.
	 */
	AdapterView.OnItemSelectedListener monochromeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			String selection = (String) parentView.getItemAtPosition(position);	 
			monochromeValue = (String) typeCodes.get(selection);

			if (!initialMonochrome.equals(monochromeValue)) {
				changed = true;
				dirty = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}; 

}
