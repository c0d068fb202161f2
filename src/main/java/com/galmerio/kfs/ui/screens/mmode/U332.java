/*
 * Edits four maintenance settings: a display mode chosen from a two-item radio list, and three
 * numeric values (a rate and two coverage levels) set with number pickers. onCreate builds the
 * list and pickers and calls loadSettings. loadSettings reads the request IDs and request map that
 * MModeListScreen holds in static fields, fills the controls and records the loaded values as a
 * baseline. On pause or finish, readPickers turns the picker values back into stored integers and
 * compares them with that baseline, and any difference makes saveSettings write the values into
 * MModeListScreen.savedTemplate. finish also returns an IS_DIRTY flag, and the reset menu item
 * reloads from MModeListScreen.originalModes after a confirmation.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This screen serves as the details of Maintenance Mode screen U332.
 *
 */
public class U332 extends BaseScreen {

	// If any element on the screen becomes "dirty", then we will let the parent screen know after exit.
	private boolean dirty = false;
	/**
	 * Null until the first load; loadSettings uses this to tell a first load (baseline recorded)
	 * from a reset reload (baseline kept).
	 */
	private Map<String, MaintenanceRequest> modes;
	private Vector<String> requestIds;
	/**
	 * These are both the list positions in modeNames and the stored values of the display-mode
	 * setting; being final constants lets them serve as switch case labels.
	 */
	private final int fullColorIndex = 0;
	private final int colorCoverageIndex = 1;
	/**
	 * -1 means not loaded or not read; saveSettings skips any current value that is still -1.
	 */
	private int savedDisplayMode = -1;
	private int displayMode = -1;
	/**
	 * The saved values are the baseline in stored integer form, before any division by 10; the
	 * current values are filled only by readPickers.
	 */
	private int savedRate = -1;
	private int rate = -1;
	private int savedLevel1 = -1;
	private int level1 = -1;
	private int savedLevel2 = -1;
	private int level2 = -1;
	/**
	 * Limits in stored integer form, taken from each request's ParameterInfo; saveSettings uses
	 * only the minimums, to clamp values upward.
	 */
	private int rateMin = -1;
	private int level1Min = -1;
	private int level2Min = -1;
	private int rateMax = -1;
	private int level1Max = -1;
	private int level2Max = -1;

	ArrayList<String> modeNames;
	LinearLayout modeLayout;
	ArrayAdapter<String> modeAdapter;

	private ToolbarHelper toolbarHelper;

	/**
	 * This view is designed to dynamically show information based on the items selected or modified,
	 * so all components start out effectively hidden.
	 */
	private ListView modeList;
	private CustomNumberPicker ratePicker;
	private CustomNumberPicker level1Picker;
	private CustomNumberPicker level2Picker;
	private TextView modeLabel;
	private TextView rateLabel;
	private TextView level1Label;
	private TextView level2Label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_u332);
		setTitle(R.string.MM_U332);

		// retrieve the toolbar
		toolbarHelper = new ToolbarHelper(this);
		toolbarHelper.setupToolbar();

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Save the PermissionManager for later
		setPermissionManager(this);

		// check for required permissions and context
		if (allRequiredPermissionsGranted() && AppState.appContext != null) {
			((TextView)findViewById(R.id.txtU332Desc)).setText(getString(R.string.MM_U332_NAME).toUpperCase(Locale.ENGLISH));

			modeLayout = (LinearLayout)findViewById(R.id.linear_mode);
			modeList = (ListView)findViewById(R.id.listView_mode);
			modeNames = new ArrayList<String>();
			modeNames.add(getString(R.string.MM_0_FULL_COLOR));
			modeNames.add(getString(R.string.MM_1_COLOR_COVERAGE));

			modeAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_radio_list_item,
					modeNames);
			modeList.setAdapter(modeAdapter);

			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// Once set, dirty is never cleared, so clicking back to the saved mode still
					// reports the screen as dirty.
					switch (position) {
						case fullColorIndex: {
							displayMode = fullColorIndex;
							if (displayMode != savedDisplayMode) {
								dirty = true;
							}
							break;
						}
						case colorCoverageIndex: {
							displayMode = colorCoverageIndex;
							if (displayMode != savedDisplayMode) {
								dirty = true;
							}
							break;
						}
					}
				}
			});
			ratePicker = (CustomNumberPicker) findViewById(R.id.pckRate);
			level1Picker = (CustomNumberPicker) findViewById(R.id.pckLevel1);
			level2Picker = (CustomNumberPicker) findViewById(R.id.pckLevel2);
			modeLabel = (TextView) findViewById(R.id.txtRdoMode);
			rateLabel = (TextView) findViewById(R.id.txtPckRate);
			level1Label = (TextView) findViewById(R.id.txtPckLevel1);
			level2Label = (TextView) findViewById(R.id.txtPckLevel2);
			loadSettings();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The display mode is compared here because readPickers covers only the three pickers.
		// The values just saved become the new baseline.
		boolean changed = readPickers();
		if (changed || displayMode != savedDisplayMode) {
			saveSettings();
			savedDisplayMode = displayMode;
			savedRate = rate;
			savedLevel1 = level1;
			savedLevel2 = level2;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		// Without permissions no result is set, but super.finish still runs.
		if (allRequiredPermissionsGranted()) {
			boolean changed = ratePicker != null && readPickers();
			if (changed || displayMode != savedDisplayMode) {
				saveSettings();
			}
			// Return result code that will insure OnActivityResult() in parent activity is called
			Intent returnIntent = new Intent();
			returnIntent.putExtra("IS_DIRTY", dirty);
			// When this screen is hosted inside a parent activity, the result goes to that parent
			// instead.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, returnIntent);
			}
		}

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Add the reset menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_reset_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.reset:
				refreshDeviceStatus();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//Ask before resetting the values to the originals
	private void refreshDeviceStatus() {
		// Show the confirmation on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog.questionMe(U332.this, R.string.MM_CONFIRM_RESET,
						R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// modes is now non-null, so loadSettings takes the reload path and
								// keeps the baseline from the first load or the last save on pause;
								// reset values that differ from it are saved on exit.
								modes = MModeListScreen.originalModes;
								loadSettings();

							}
						}, null);
			}
		});
	}

	private void loadSettings() {
		Boolean keepSaved = false;
		// Each ID in requestIds is looked up in modes; IDs with no request are skipped, leaving
		// their picker hidden.
		requestIds = MModeListScreen.listOfRequestIDs;
		if (modes == null) {
			modes = MModeListScreen.modesToDisplay;
		} else {
			keepSaved = true;
		}

		// The display-mode branch below always overwrites savedDisplayMode, so the previous
		// baseline is captured here for a reset reload.
		int tempSavedDisplayMode = savedDisplayMode;
		for (int i = 0; i < requestIds.size(); i++) {
			String code = requestIds.get(i);
			MaintenanceRequest mode = modes.get(code);
			if (mode != null) {
				ParameterInfo info = mode.getFirstParameter();
				float minValue = info.getMinimumValue();
				float maxValue = info.getMaximumValue();
				int numType = info.getDecimalPoint();
				float increment = info.getStepChange();
				int value = 0;

				// A value that is not an integer is logged and replaced by the minimum.
				try {
					value = Integer.parseInt(mode.getFirstValue());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					AccessLogger.getInstance().logDevice("U332: detected invalid value (" + mode.getFirstValue() + ") " + mode.getRequestId(), "ERROR: ");
					value = (int) minValue;
				}

				float pickerValue = (float) value;

				// Only the picker value is clamped; value itself feeds the baseline unclamped,
				// e.g. stored 120 with max 100 shows 100, and readPickers then sees 100 != 120 and
				// saves 100.
				if (pickerValue < minValue) {
					pickerValue = minValue;
				} else if (pickerValue > maxValue) {
					pickerValue = maxValue;
				}

				// update the limits
				if (code.equals("SETTING_SIZE_CALCULATION_RATE")) {
					rateMin = (int) minValue;
					rateMax = (int) maxValue;
				} else if(code.equals("SETTING_COLOR_COVERAGE_LV_LOW")){
					level1Min = (int) minValue;
					level1Max = (int) maxValue;
				} else if(code.equals("SETTING_COLOR_COVERAGE_LV_MIDDLE")){
					level2Min = (int) minValue;
					level2Max = (int) maxValue;
				}

				//We have to convert back so we use the right value
				if (numType == 1) {
					minValue = minValue / 10;
					maxValue = maxValue / 10;
					increment = increment / 10;
					pickerValue = pickerValue / 10;
				}

				TextView main = null;
				CustomNumberPicker control = null;

				// Any stored value other than 0 selects item 1, e.g. stored 2 gives displayMode 1
				// against a baseline of 2, so onPause saves 1.
				if(code.equals("SETTING_DISPLAY_COVERAGE_COUNT_MODE")) {
					savedDisplayMode = value;
					if(savedDisplayMode == 0) {
						displayMode = 0;
						modeList.setItemChecked(0, true);

					} else {
						displayMode = 1;
						modeList.setItemChecked(1, true);
					}
					main = modeLabel;
				} else if(code.equals("SETTING_SIZE_CALCULATION_RATE")) {
					ratePicker.setThreshold(minValue, maxValue);
					ratePicker.setNumType(numType);
					ratePicker.setIncrement(increment);
					ratePicker.setValue(pickerValue);
					if (!keepSaved) {
						savedRate = value;
					}
					main = rateLabel;
					control = ratePicker;
				} else if(code.equals("SETTING_COLOR_COVERAGE_LV_LOW")){
					level1Picker.setThreshold(minValue, maxValue);
					level1Picker.setNumType(numType);
					level1Picker.setIncrement(increment);
					level1Picker.setValue(pickerValue);
					if (!keepSaved) {
						savedLevel1 = value;
					}
					main = level1Label;
					control = level1Picker;
				} else if(code.equals("SETTING_COLOR_COVERAGE_LV_MIDDLE")){
					level2Picker.setThreshold(minValue, maxValue);
					level2Picker.setNumType(numType);
					level2Picker.setIncrement(increment);
					level2Picker.setValue(pickerValue);
					if (!keepSaved) {
						savedLevel2 = value;
					}
					main = level2Label;
					control = level2Picker;
				}
				// For the display mode, control is null, so this call only reveals the mode
				// layout.
				showPicker(main,control);
			}
		}
		// On a reset, the old display-mode baseline is restored so a changed mode still counts as
		// unsaved; on a first load keepSaved is false and the new value stays.
		if (keepSaved && tempSavedDisplayMode != displayMode) {
			savedDisplayMode = tempSavedDisplayMode;
		}
	}

	private void showPicker(TextView tv, CustomNumberPicker cv) {
		if(tv != null && cv != null) {
			tv.setVisibility(View.VISIBLE);
			cv.setVisibility(View.VISIBLE);
		}
		// Show the mode selection once the display mode is known
		if (savedDisplayMode != -1) {
			modeLayout.setVisibility(View.VISIBLE);
		}
	}

	// Read all visible pickers to collect the final values.
	// Any value that differs from the loaded one marks the screen dirty.
	// return true if any values have changed, false otherwise.
	private boolean readPickers() {
		boolean changed = false;
		// Hidden pickers are not read, so their current value stays -1 and saveSettings leaves
		// that setting alone.
		if (ratePicker.getVisibility() == View.VISIBLE) {
			// Rounded to the nearest integer, e.g. 2.5 with numType 1 becomes 25.
			rate = Math.round(ratePicker.getNumType() == 1 ? ratePicker.getValue() * 10 : ratePicker.getValue());
			if (savedRate != rate) {
				changed = true;
				dirty = true;
			} else {
				rate = savedRate;
			}
		}
		if (level1Picker.getVisibility() == View.VISIBLE) {
			level1 = Math.round(level1Picker.getNumType() == 1 ? level1Picker.getValue() * 10 : level1Picker.getValue());
			if (savedLevel1 != level1) {
				changed = true;
				dirty = true;
			} else {
				level1 = savedLevel1;
			}
		}
		if (level2Picker.getVisibility() == View.VISIBLE) {
			level2 = Math.round(level2Picker.getNumType() == 1 ? level2Picker.getValue() * 10 : level2Picker.getValue());
			if (savedLevel2 != level2) {
				changed = true;
				dirty = true;
			} else {
				level2 = savedLevel2;
			}
		}
		return changed;
	}

	private void saveSettings() {
		Map<String,MaintenanceRequest> all = new HashMap<>();
		MaintenanceRequest2 savedConfig = MModeListScreen.savedTemplate;
		// With no template or an empty one nothing is written, and the same template is assigned
		// back below.
		if(savedConfig == null || savedConfig.copyItems().isEmpty()) {
			// Nothing to update
		} else {
			all = savedConfig.copyItems();
			// The rate is raised to rateMin if below it; no maximum is applied here.
			if(rate != -1) {
				MaintenanceRequest req = all.get("SETTING_SIZE_CALCULATION_RATE");
				if (rate < rateMin) {
					rate = rateMin;
				}
				// Each value written is logged through AccessLogger with the request name before
				// it is set.
				AccessLogger.getInstance().logDevice(req.getRequestId() + ": " + String.valueOf(rate), "ERROR: ");
				req.setFirstValue(String.valueOf(rate));
				savedConfig.putItem(req);
			}
			if(displayMode != -1) {
				MaintenanceRequest req = all.get("SETTING_DISPLAY_COVERAGE_COUNT_MODE");
				AccessLogger.getInstance().logDevice(req.getRequestId() + ": " + String.valueOf(displayMode), "ERROR: ");
				req.setFirstValue(String.valueOf(displayMode));
				savedConfig.putItem(req);
			}
			// level1 is kept strictly below level2, using the newly read level2 or else the saved
			// one, e.g. 30 against 30 becomes 29; the minimum clamp follows, so with level1Min 40
			// the result is 40.
			if(level1 != -1) {
				MaintenanceRequest req = all.get("SETTING_COLOR_COVERAGE_LV_LOW");
				if (level2 != -1) {
					if (level1 >= level2) {
						level1 = level2 - 1;
					}
				} else if (savedLevel2 != -1) {
					if (level1 >= savedLevel2) {
						level1 = savedLevel2 - 1;
					}
				}
				if (level1 < level1Min) {
					level1 = level1Min;
				}
				AccessLogger.getInstance().logDevice(req.getRequestId() + ": " + String.valueOf(level1), "ERROR: ");
				req.setFirstValue(String.valueOf(level1));
				savedConfig.putItem(req);
			}
			// level2 is only raised to level2Min and is not checked against level1.
			if(level2 != -1) {
				MaintenanceRequest req = all.get("SETTING_COLOR_COVERAGE_LV_MIDDLE");
				if (level2 < level2Min) {
					level2 = level2Min;
				}
				AccessLogger.getInstance().logDevice(req.getRequestId() + ": " + String.valueOf(level2), "ERROR: ");
				req.setFirstValue(String.valueOf(level2));
				savedConfig.putItem(req);
			}
		}
		// Writes the updated template back to the shared static field for MModeListScreen to use.
		MModeListScreen.savedTemplate = savedConfig;

	}
}
