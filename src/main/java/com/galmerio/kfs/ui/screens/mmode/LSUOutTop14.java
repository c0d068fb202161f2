/*
 * Lets a user edit three maintenance settings (MPT, cassette and duplex offsets) with number
 * pickers and writes changed values into the shared MModeListScreen.savedTemplate. onCreate binds
 * each setting key to a picker and label pair, then loadValues fills the pickers from
 * MModeListScreen.modesToDisplay and records each row's starting value. hasChanges copies the
 * picker values into each row, and saveToTemplate moves rows whose value changed into the
 * template. This pair runs on pause and again in finish, which also returns an IS_DIRTY flag to
 * the caller. Reset reloads the pickers from MModeListScreen.originalModes but keeps the recorded
 * starting values.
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
 * Maintenance mode screen for the LSU out top 1/4 offset settings.
 */
public class LSUOutTop14 extends BaseScreen {
	// Relevant data
	private Map<String, MaintenanceRequest> modes;
	/**
	 * Set to true the first time hasChanges sees a row differ and never cleared, so IS_DIRTY
	 * reports a change even when an earlier pause already saved it.
	 */
	private boolean dirty = false;

	/**
	 * Keyed by maintenance setting name and filled once by refreshDeviceStatus; every later method
	 * iterates this map, so a setting without an entry here is never loaded or saved.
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
		 * Both start at -1. loadValues sets neither for a setting missing from the modes, so such
		 * a row compares equal unless its picker is visible and reports another value.
		 */
		public int originalValue = -1;
		public int currentValue = -1;
		public boolean saved = false;

		public PickerRow(int pickerID, int labelID) {
			this.picker = (CustomNumberPicker)findViewById(pickerID);
			this.label = (TextView)findViewById(labelID);
		}

		/**
		 * Returns the raw stored number. For numType 1 a shown 2.5 comes back as 25.0; other types
		 * return the picker value unchanged.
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
		setContentView(R.layout.mm_lsu_out_top_14);
		setTitle(R.string.MM_LSU_OUT_TOP_14);
        settingsHelper = new ToolbarHelper(this);
        settingsHelper.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        setPermissionManager(this);

		// Needs both the permissions and a non-null AppState.appContext; otherwise no rows are
		// bound and finish runs, which with permissions granted still sets an OK result with
		// IS_DIRTY false because pickerRows is empty.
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
		// views and keys are parallel arrays: index i pairs a picker id and a label id with a
		// setting key. The loop is bounded by keys.length, so views needs at least as many
		// entries.
		int[][] views = {
				{ R.id.pckOffsetMPT14, R.id.txtOffsetMPT14 },
				{ R.id.pckOffsetCassette14, R.id.txtOffsetCassette14 },
				{ R.id.pckOffsetDuplex14, R.id.txtOffsetDuplex14 } };

		String[] keys = { "SETTING_LSU_OUT_TOP_OFFSET_MPT_1_4",
				"SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_1_4",
				"SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_1_4" };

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
		// Adds only the reset item, which onOptionsItemSelected handles.
		inflater.inflate(R.menu.menu_reset_only, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button goes through finish, so pending edits are saved and the result is set.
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
		// Saving here covers leaving the screen without finish. hasChanges must run first because
		// it copies the picker values into currentValue, which saveToTemplate reads.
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
		// Without permissions the screen closes with no save and no result.
		if (allRequiredPermissionsGranted()) {
			if (hasChanges()) {
				saveToTemplate();
			}

			// Report to the caller whether anything was changed
			Intent returnIntent = new Intent();
			returnIntent.putExtra("IS_DIRTY", dirty);
			// When the screen is hosted inside a parent activity, the result goes to the parent;
			// otherwise it is set on this activity.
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
		// Pointing modes at the original set makes it non-null, so loadValues keeps each row's
		// first-load originalValue. Reset values that differ from it then count as changes and are
		// saved like any edit.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				modes = MModeListScreen.originalModes;
				loadValues();
			}
		};

        // The dialog is shown on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				Dialog.questionMe(LSUOutTop14.this, R.string.MM_CONFIRM_RESET,
						R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, listener, null);
            }
        });
	}

	/* Loads the values from either the original modes or current config. */
	private void loadValues() {
		Boolean viewPrintJobParameters = false;

		// modes is null only on the first load from onCreate; any later call comes from reset,
		// with modes already set to the original set.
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
			// Fallback when the stored value is not an integer string: the picker starts at the
			// minimum (a min of -5.0 gives -5) and the bad value is logged.
			int defaultValue = (int) min;

			try {
				defaultValue = Integer.parseInt(mmode.getFirstValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				AccessLogger.getInstance().logDevice("U034 LSUOutTop14: detected invalid value (" + mmode.getFirstValue() + ") " + mmode.getRequestId(), "ERROR: ");
			}

			// Gives the same number as a float, so 25 becomes 25.0.
			float currentValue = Float.parseFloat(String
					.valueOf(defaultValue));

			// Decimal settings are stored in tenths. A min of 0, a max of 100, an increment of 1
			// and a value of 25 become a picker range of 0.0 to 10.0, in steps of 0.1, showing
			// 2.5.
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
				// Records the unscaled integer, the same scale readValue returns, so hasChanges
				// compares like with like.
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

		// Checks every row instead of stopping at the first change, so every currentValue is
		// refreshed before saveToTemplate runs.
		for (PickerRow row : pickerRows.values()) {
			if (row.picker.getVisibility() == View.VISIBLE) {
				row.currentValue = Math.round(row.readValue());
			}

			if (row.originalValue != row.currentValue) {
				result = dirty = true;
			} else {
				// An unchanged row is left equal to originalValue, which saveToTemplate uses to
				// skip it unless an earlier save already wrote it.
				row.currentValue = row.originalValue;
				result |= row.saved;
			}

		}

		return result;
	}

	/* Maps the current contents of this page to the saved template. */
	private void saveToTemplate() {
		MaintenanceRequest2 request = MModeListScreen.savedTemplate;
		// Stores nothing when there is no template or it holds no modes; the edits then exist only
		// in the pickers.
		if (request == null || request.copyItems().isEmpty()) {
			return;
		}

		Map<String, MaintenanceRequest> map = request.copyItems();

		for (String key : pickerRows.keySet()) {
			PickerRow row = pickerRows.get(key);
			if (row.currentValue != row.originalValue || row.saved) {
				// A setting the template lacks is skipped, not added.
				if (map.get(key) == null) {
					continue;
				}

				MaintenanceRequest modeToSave = map.get(key);
				// Writes the integer as a decimal string, so 25 becomes "25", the same form
				// loadValues parses.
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
	 * A row is shown only when its setting exists in the modes, and only then does hasChanges read
	 * its picker.
	 */
	private void showRow(PickerRow row) {
		row.label.setVisibility(View.VISIBLE);
		row.picker.setVisibility(View.VISIBLE);
	}

}
