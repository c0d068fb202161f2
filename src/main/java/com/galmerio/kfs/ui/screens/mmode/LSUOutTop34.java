/*
 * Lets a user edit ten maintenance settings (L and S values for MPT, cassette and duplex, plus
 * cassette, MPT, duplex and PF offsets) with number pickers and writes changed values into the
 * shared MModeListScreen.savedTemplate. onCreate maps each setting key to a picker row, and
 * loadValues fills those rows from MModeListScreen.modesToDisplay and records where each one
 * started. On pause and in finish, hasChanges pulls the picker values into the rows and
 * saveToTemplate pushes the rows that changed into the template; finish then returns an IS_DIRTY
 * flag. Reset reloads from MModeListScreen.originalModes and leaves the recorded starting points
 * alone.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Maintenance mode screen for the LSU out top 3/4 settings.
 */
public class LSUOutTop34 extends BaseScreen {
	// Relevant data
	private Map<String, MaintenanceRequest> modes;
	/**
	 * Sticky: once any row differs it stays true for the life of the screen and is returned as
	 * IS_DIRTY, even after the change has been saved on pause.
	 */
	private boolean dirty = false;

	/**
	 * The only list of settings this screen knows. loadValues, hasChanges and saveToTemplate all
	 * walk it, and HashMap order means rows are visited in no fixed order.
	 */
	private Map<String, PickerRow> pickerRows = new HashMap<String, PickerRow>();

	private ToolbarHelper settingsHelper;

	/*
	 * --------- Private classes
	 */

	private class PickerRow {
		public TextView label;
		public CustomNumberPicker picker;
		/**
		 * A row whose setting is absent from the modes keeps -1 in both fields, so it matches and
		 * is never written unless its picker is visible and holds another value.
		 */
		public int originalValue = -1;
		public int currentValue = -1;
		public boolean saved = false;

		public PickerRow(int pickerID, int labelID) {
			this.picker = (CustomNumberPicker)findViewById(pickerID);
			this.label = (TextView)findViewById(labelID);
		}

		/**
		 * Undoes the tenths scaling of decimal pickers: a shown 1.5 returns 15.0. Other number
		 * types pass through as they are.
		 */
		public float readValue() {
			// Decimal pickers show the value divided by 10
			if (picker.getNumType() == 1) {
				return picker.getValue() * 10.0F;
			} else {
				return picker.getValue();
			}
		}

	}

	/*
	 * --------- Overriding methods
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_lsu_out_top_34);
		setTitle(R.string.MM_LSU_OUT_TOP_34);
        settingsHelper = new ToolbarHelper(this);
        settingsHelper.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        setPermissionManager(this);

		// When either check fails, finish runs before any row exists. Without permissions it skips
		// the result; with permissions it reports IS_DIRTY false.
		if (allRequiredPermissionsGranted() && AppState.appContext != null) {

			// Bind the picker rows to their setting keys
			refreshDeviceStatus();

			// Populate values
			loadValues();

		} else {

			finish();

		}

	}

	/*
	 * Creates a picker row for each setting shown on this screen.
	 */
	private void refreshDeviceStatus() {
		// Each entry is a picker id and then a label id, matched by position to keys; keys.length
		// drives the loop, so this array must not be shorter.
		int[][] views = {
				{ R.id.pckMPTL, R.id.txtMPTL },
				{ R.id.pckCassetteL, R.id.txtCassetteL },
				{ R.id.pckDuplexL, R.id.txtDuplexL },
				{ R.id.pckMPTS, R.id.txtMPTS },
				{ R.id.pckCassetteS, R.id.txtCassetteS },
				{ R.id.pckDuplexS, R.id.txtDuplexS },
				{ R.id.pckOffsetCassette34, R.id.txtOffsetCassette34 },
				{ R.id.pckOffsetMPT34, R.id.txtOffsetMPT34 },
				{ R.id.pckOffsetDuplex34, R.id.txtOffsetDuplex34 },
				{ R.id.pckOffsetPF34, R.id.txtOffsetPF34 } };

		// Must follow views row for row; the offset keys list cassette before MPT, as views does.
		String[] keys = { "SETTING_LSU_OUT_TOP_3_4_MPT_L",
				"SETTING_LSU_OUT_TOP_3_4_CASSETTE_L",
				"SETTING_LSU_OUT_TOP_3_4_DUPLEX_L",
				"SETTING_LSU_OUT_TOP_3_4_MPT_S",
				"SETTING_LSU_OUT_TOP_3_4_CASSETTE_S",
				"SETTING_LSU_OUT_TOP_3_4_DUPLEX_S",
				"SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_3_4",
				"SETTING_LSU_OUT_TOP_OFFSET_MPT_3_4",
				"SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_3_4",
				"SETTING_LSU_OUT_TOP_OFFSET_PF_3_4" };

		for (int i = 0; i < keys.length; i++) {
			int pickerID = views[i][0];
			int labelID = views[i][1];
			PickerRow row = new PickerRow(pickerID, labelID);
			pickerRows.put(keys[i], row);
		}
	}

	/*
	 * Callback for setting the "RESET" button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu holds only the reset action.
		inflater.inflate(R.menu.menu_reset_only, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Leaving through the up button takes the same save-and-report path as finish.
		case android.R.id.home:
			finish();
			return true;
		case R.id.reset:
			confirmReset();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Covers the screen being backgrounded without finishing. The order matters because
		// saveToTemplate only sees values that hasChanges has just copied from the pickers.
		if (hasChanges()) {
			saveToTemplate();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/* Save changes (if any) and get out */
	@Override
	public void finish() {
		// The save and the IS_DIRTY result are both skipped when permissions are missing.
		if (allRequiredPermissionsGranted()) {
			if (hasChanges()) {
				saveToTemplate();
			}

			// Report to the caller whether anything was changed
			Intent returnIntent = new Intent();
			returnIntent.putExtra("IS_DIRTY", dirty);
			// Sets the result on the parent activity when there is one, so the caller receives it.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, returnIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, returnIntent);
			}
		}
		super.finish();
	}

	/*
	 * Prompts user for confirmation and sets all of the values back to their
	 * original setting.
	 */
	private void confirmReset() {
		// Sets modes to the original set, so loadValues sees it as non-null and keeps the
		// first-load originalValue. Any row the reset moves away from that value is then saved as
		// a change.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				modes = MModeListScreen.originalModes;
				loadValues();
			}
		};

        // Shows the dialog on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				Dialog.questionMe(LSUOutTop34.this, R.string.MM_CONFIRM_RESET,
						R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, listener, null);
            }
        });
	}

	/* Loads the values from either the original modes or current config. */
	private void loadValues() {
		Boolean viewPrintJobParameters = false;

		// A null modes marks the first load; a non-null one means the call comes from reset.
		if (modes == null) {
			modes = MModeListScreen.modesToDisplay;
		} else {
			viewPrintJobParameters = true;
		}
		
		for (String key : pickerRows.keySet()) {
			if (modes.get(key) == null) {
				// For the case in which the key represents a non-supported
				// model setting.
				continue;
			}

			MaintenanceRequest mmode = modes.get(key);
			ParameterInfo info = mmode.getFirstParameter();
			float min = info.getMinimumValue();
			float max = info.getMaximumValue();
			int numType = info.getDecimalPoint();
			float increment = info.getStepChange();
			// If the stored text does not parse as an integer, the row falls back to the minimum
			// (a min of 0.0 gives 0) and the bad value is logged.
			int defaultValue = (int) min;

			try {
				defaultValue = Integer.parseInt(mmode.getFirstValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				AccessLogger.getInstance().logDevice("U034 LSUOutTop34: detected invalid value (" + mmode.getFirstValue() + ") " + mmode.getRequestId(), "ERROR: ");
			}

			// Just the parsed integer as a float, so 12 becomes 12.0.
			float currentValue = Float.parseFloat(String
					.valueOf(defaultValue));

			// Tenths scaling for decimal settings: a min of -50, a max of 50, an increment of 1
			// and a value of 12 give a picker range of -5.0 to 5.0, in steps of 0.1, starting at
			// 2.5 for a value of 25 or at 1.2 for 12.
			if (numType == 1) {
				min = min / 10.0F;
				max = max / 10.0F;
				increment = increment / 10.0F;
				currentValue = currentValue / 10.0F;
			}

			PickerRow row = pickerRows.get(key);

			if (row == null) {
				// if the key is not in the pickerRows map, just go to the 
				// next iteration
				continue;
			}
			
			// The original value is only recorded on the first load, not
			// after a reset
			if (!viewPrintJobParameters) {
				// Kept unscaled so it matches the integer hasChanges takes from readValue.
				row.originalValue = defaultValue;
			}
			
			applyPickerSettings(row, numType, min, max, increment, currentValue);
			showRow(row);
		}
	}

	/*
	 * Checks whether or not any changes have been made since the last save.
	 */
	private boolean hasChanges() {
		boolean result = false;

		// The loop never exits early, so every visible row's currentValue is up to date for
		// saveToTemplate.
		for (PickerRow row : pickerRows.values()) {
			if (row.picker.getVisibility() == View.VISIBLE) {
				row.currentValue = Math.round(row.readValue());
			}

			// Any single differing row makes the whole result true and marks the screen dirty.
			if (row.originalValue != row.currentValue) {
				result = dirty = true;
			} else {
				row.currentValue = row.originalValue;
				result |= row.saved;
			}
			
		}

		return result;
	}

	/* Maps the current contents of this page to the saved template. */
	private void saveToTemplate() {
		MaintenanceRequest2 request = MModeListScreen.savedTemplate;
		// With no template, or an empty one, the method returns without storing anything.
		if (request == null || request.copyItems().isEmpty()) {
			return;
		}

		Map<String, MaintenanceRequest> map = request.copyItems();

		for (String key : pickerRows.keySet()) {
			PickerRow row = pickerRows.get(key);
			if (row.currentValue != row.originalValue || row.saved) {
				// Rows whose setting is not in the template are ignored.
				if (map.get(key) == null) {
					continue;
				}

				MaintenanceRequest modeToSave = map.get(key);
				// The value is stored as its decimal text, for example 15 becomes "15", which
				// loadValues can parse back.
				modeToSave.setFirstValue(String.valueOf(row.currentValue));
				request.putItem(modeToSave);
				row.saved = true;
			}
		}

		MModeListScreen.savedTemplate = request;
	}

	/*
	 * --------- Private methods
	 */

	private void applyPickerSettings(PickerRow row, int numType, float min,
			float max, float inc, float value) {
		row.picker.setNumType(numType);
		row.picker.setThreshold(min, max);
		row.picker.setIncrement(inc);
		row.picker.setValue(value);
	}

	/**
	 * Only rows loaded from the modes are made visible, and hasChanges reads a picker only when it
	 * is visible.
	 */
	private void showRow(PickerRow row) {
		row.label.setVisibility(View.VISIBLE);
		row.picker.setVisibility(View.VISIBLE);
	}

}
