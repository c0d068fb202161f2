/*
 * Shows a screen of number pickers for a fixed set of left-side maintenance-mode keys and writes
 * the user's edits back into the shared template held by MModeListScreen. onCreate binds each key
 * to a picker and label, then applyModes loads values from MModeListScreen.modesToDisplay, shows
 * each row that has a mode and records its first value as originalValue. On pause and on finish,
 * collectChanges reads the pickers back and saveChanges copies every value that differs from
 * originalValue into MModeListScreen.savedTemplate. Reset reloads the pickers from
 * MModeListScreen.originalModes and leaves originalValue alone, so reset values count as changes.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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

public class LSUOutLeft extends BaseScreen {

	private ToolbarHelper dataLoader;
	/**
	 * Source of values for applyModes; it is null until the first load, which is how applyModes
	 * tells the first load apart from a reset.
	 */
	private Map<String, MaintenanceRequest> modes;
	/**
	 * Keyed by mode key; the same key is looked up in the mode map and in the template, so it must
	 * match exactly for a row to be shown or saved.
	 */
	private Map<String, LeftPickerRow> rows = new HashMap<String, LeftPickerRow>();
	/**
	 * Set as soon as any row differs from its original value and never cleared, so IS_DIRTY stays
	 * true even if the user later puts the value back.
	 */
	private boolean dirty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_lsu_out_left);
		setTitle(R.string.MM_LSU_OUT_LEFT);
		this.dataLoader = new ToolbarHelper(this);
		this.dataLoader.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setPermissionManager(this);
		// Rows must be built before applyModes, because applyModes only visits keys already in
		// rows; without permissions or an app context the screen closes before any picker is read.
		if (allRequiredPermissionsGranted() && AppState.appContext != null)
        {
			refreshDeviceStatus();
			applyModes();
		}
        else finish();
	}

	/**
	 * Maps each mode key to its picker and label on this screen.
	 */
	private void refreshDeviceStatus() {
		// Entry i of idPairs belongs to key i of dbKeyParts, so both arrays must keep the same
		// order; the loop runs to dbKeyParts.length and indexes idPairs with it.
		final int[][] idPairs = {
				{ R.id.pckMPT, R.id.txtMPT }, 
				{ R.id.pckCassette1, R.id.txtCassette1 }, 
				{ R.id.pckCassette2, R.id.txtCassette2 },
				{ R.id.pckCassette3, R.id.txtCassette3 },
				{ R.id.pckCassette4, R.id.txtCassette4 },
				{ R.id.pckCassette5, R.id.txtCassette5 },
				{ R.id.pckCassette6, R.id.txtCassette6 },
				{ R.id.pckCassette7, R.id.txtCassette7 },
				{ R.id.pckDuplex, R.id.txtDuplex },
				{ R.id.pckSoftDrawingLeft, R.id.txtSoftDrawingLeft },
				{ R.id.pckSoftDrawingMPT, R.id.txtSoftDrawingMPT },
				{ R.id.pckSoftDrawingCassette1, R.id.txtSoftDrawingCassette1 },
				{ R.id.pckSoftDrawingCassette2, R.id.txtSoftDrawingCassette2 },
				{ R.id.pckSoftDrawingCassette3, R.id.txtSoftDrawingCassette3 },
				{ R.id.pckSoftDrawingCassette4, R.id.txtSoftDrawingCassette4 },
				{ R.id.pckSoftDrawingCassette5, R.id.txtSoftDrawingCassette5 },
				{ R.id.pckSoftDrawingDuplex, R.id.txtSoftDrawingDuplex },
				{ R.id.pckOffsetMpt, R.id.txtOffsetMpt},
				{ R.id.pckOffsetCassette1, R.id.txtOffsetCassette1},
				{ R.id.pckOffsetCassette2, R.id.txtOffsetCassette2},
				{ R.id.pckOffsetCassette3, R.id.txtOffsetCassette3},
				{ R.id.pckOffsetCassette4, R.id.txtOffsetCassette4},
				{ R.id.pckOffsetDuplex, R.id.txtOffsetDuplex} };
		
		final String[] dbKeyParts = { 
				"SETTING_LSU_OUT_LEFT_MPT", 
				"SETTING_LSU_OUT_LEFT_CASSETTE_1",
				"SETTING_LSU_OUT_LEFT_CASSETTE_2", 
				"SETTING_LSU_OUT_LEFT_CASSETTE_3",
				"SETTING_LSU_OUT_LEFT_CASSETTE_4", 
				"SETTING_LSU_OUT_LEFT_CASSETTE_5",
				"SETTING_LSU_OUT_LEFT_CASSETTE_6", 
				"SETTING_LSU_OUT_LEFT_CASSETTE_7",
				"SETTING_LSU_OUT_LEFT_DUPLEX",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_MPT",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE1",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE2",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE3",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE4",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE5",
				"SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_DUPLEX",
				"SETTING_LSU_OUT_LEFT_OFFSET_MPT",
				"SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_1",
				"SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_2",
				"SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_3",
				"SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_4",
				"SETTING_LSU_OUT_LEFT_OFFSET_DUPLEX"
		};
		
		for (int i = 0; i < dbKeyParts.length; ++i) {
			// LeftPickerRow finds its views in the layout set in onCreate, so this must run after
			// setContentView.
			final LeftPickerRow row = new LeftPickerRow(idPairs[i][0], idPairs[i][1]);
			this.rows.put(dbKeyParts[i], row);
		}
	}
 
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reset_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {  
        switch (menuItem.getItemId()) {
		case android.R.id.home: // home or up button selected
			finish();
			return true;
		case R.id.reset:
			showResetDialog();
			return true;
		}
        return super.onOptionsItemSelected(menuItem);
    }   	

	@Override
	protected void onPause() {
		// Saving here as well keeps edits when the screen is left without finishing; a later save
		// writes the same values again, because originalValue is never updated.
		if (collectChanges()) saveChanges();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		// Without permissions the screen closes without saving or setting a result.
		if (allRequiredPermissionsGranted()) {
	    	if (collectChanges()) saveChanges();
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("IS_DIRTY", this.dirty);
	        // When hosted inside a parent activity, the result is set on the parent instead.
	        if (getParent() == null) this.setResult(Activity.RESULT_OK, returnIntent);
	    	else this.getParent().setResult(Activity.RESULT_OK, returnIntent);
		}
		super.finish();
	}

    private void showResetDialog() {

        DialogInterface.OnClickListener resetAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // modes is no longer null, so applyModes keeps the originalValue from the first
                // load, and any reset value that differs from it is saved as a change.
                LSUOutLeft.this.modes = MModeListScreen.originalModes;
                applyModes();
            }
        };

        // The listener runs only when the reset button is chosen; cancel passes no action.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog.questionMe(LSUOutLeft.this,
                        R.string.MM_CONFIRM_RESET,
                        R.string.MM_BUTTON_RESET,
                        R.string.STATUS_CANCEL_BUTTON,
                        resetAction, null);
            }
        });
    }
	
    /**
     * Bring map updates into the UI components.
     */
    private void applyModes() {
    	// 0 marks the first load, the only time originalValue is recorded; 1 means a reload after
    	// reset.
    	int modeLevel = 1;
    	if (this.modes == null) {
			this.modes = MModeListScreen.modesToDisplay;
			modeLevel = 0;
		}
    	
    	for (final String key : this.rows.keySet()) {
			final MaintenanceRequest req = this.modes.get(key);
			
			// skip modes that are not available
			if (req == null) continue;
			
			// Fills min, max, type and step from the mode's parameter info, in stored units.
			final ParameterInfo info = req.getFirstParameter();
			float min = info.getMinimumValue();
			float max = info.getMaximumValue();
			final int type = info.getDecimalPoint();
			float step = info.getStepChange();
			
			int value;
			// A value that is not an integer is logged and replaced by the unscaled minimum; for
			// example, text "abc" with a minimum of -50 gives -50.
			try {
				value = Integer.parseInt(req.getFirstValue());
			} 
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				AccessLogger
					.getInstance()
					.logDevice("U034 LSUOutLeft: detected invalid value (" + req.getFirstValue() + ") " + req.getRequestId(), "ERROR: ");
				value = (int)min;
			}
			float shownValue = value;
			
			// type 1 values are stored in tenths
			if (type == 1) {
				min /= 10f;
				max /= 10f;
				step /= 10f;
				shownValue /= 10f;
			}
			
			final LeftPickerRow row = this.rows.get(key);
			
			if (row == null) continue;
			
			// originalValue keeps the unscaled integer, so it compares directly with the
			// currentValue that collectChanges takes from getPickerValue.
			if (modeLevel == 0) row.originalValue = value;
			
			applyPickerSettings(row, type, min, max, step, shownValue);
			showRow(row);
		}		
	}
    
    private void applyPickerSettings(final LeftPickerRow row, final int type, final float min, final float max, final float step, final float value) {
		row.picker.setNumType(type);
		row.picker.setThreshold(min,  max);
		row.picker.setIncrement(step);
		row.picker.setValue(value);
    }
	
	private void showRow(final LeftPickerRow row) {
		// A row becomes visible only once a mode exists for its key, and collectChanges reads only
		// visible pickers.
		row.label.setVisibility(View.VISIBLE);
		row.picker.setVisibility(View.VISIBLE);
	}

	/**
	 * Collect whatever user has entered into the UI components. Return true if
	 * any values have changed.
	 */
	private boolean collectChanges() {
		boolean changed = false;
		for (final LeftPickerRow row : this.rows.values()) {
			// The cast truncates, so a type 1 picker showing 2.5 gives 25. A picker that is not
			// visible leaves currentValue alone, so a row that was never loaded keeps -1 on both
			// sides and counts as unchanged.
			if (row.picker.getVisibility() == View.VISIBLE) row.currentValue = (int)row.getPickerValue();
			
			if (row.originalValue != row.currentValue) {
				this.dirty = true;
				changed = true;
			}
			else row.currentValue = row.originalValue;
		}
		return changed;
	}
	
	/**
	 * Write changed picker values into the saved template.
	 */
	private void saveChanges() {
		// With no template, or one whose mode map is empty, nothing is written.
		MaintenanceRequest2 template = MModeListScreen.savedTemplate;
		
		if (template != null && !template.copyItems().isEmpty()) {
			final Map<String, MaintenanceRequest> modes = template.copyItems();
			
			for (final String key : this.rows.keySet()) {
				final LeftPickerRow row = this.rows.get(key);
				// Only rows that differ from the first load are written, with the value as a
				// decimal string such as "25".
				if (row.currentValue != row.originalValue) {
					final MaintenanceRequest req = modes.get(key);
					
					// skip modes that are not in the template
					if (req == null) continue;
					
					req.setFirstValue(String.valueOf(row.currentValue));
					template.putItem(req);
				} 
			}
		}
		
		// The same reference is stored back, so a null template stays null.
		MModeListScreen.savedTemplate = template;
	}
	
	/** 
	 * Pick out the GUI elements and manage state changes.
	 */
	private class LeftPickerRow {
		public TextView label;
		public CustomNumberPicker picker;
		/**
		 * Stays -1 until applyModes records the first loaded value.
		 */
		public int originalValue = -1;
		public int currentValue = -1;
		
		public LeftPickerRow(final int pickerId, final int textView) {
			this.picker = (CustomNumberPicker)findViewById(pickerId);
			this.label = (TextView)findViewById(textView);
		}
		
		public float getPickerValue() {
			// Type 1 pickers show tenths, so the shown value is multiplied by 10 to give the
			// stored integer: 2.5 becomes 25.0.
			return (picker.getNumType() == 1) ? picker.getValue() * 10f : picker.getValue();
		}
	}
}
