/*
 * Edits the top-side maintenance-mode values with number pickers and writes the changes into
 * MModeListScreen.savedTemplate. onCreate pairs each mode key with a picker and label, and
 * applyModes fills the rows from MModeListScreen.modesToDisplay, recording each row's first loaded
 * value. collectChanges and saveChanges run on pause and on finish, and copy only the values that
 * differ from that first load into the template, as decimal strings. The reset action reloads from
 * MModeListScreen.originalModes with preTraversal set, so the first-load baseline survives and
 * reset values count as edits.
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

public class LSUOutTop extends BaseScreen {
	
	private ToolbarHelper dataLoader;
	/**
	 * Null until the first load; applyModes uses that null to decide whether to record original
	 * values.
	 */
	private Map<String, MaintenanceRequest> modes;
	/**
	 * Maps each mode key to its row; iteration order is unspecified, but each row is handled on
	 * its own.
	 */
	private Map<String, TopPickerRow> rows = new HashMap<String, TopPickerRow>();
	/**
	 * Sticky: once any row differs it stays true for the rest of this screen's life and is
	 * returned as IS_DIRTY.
	 */
	private boolean dirty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_lsu_out_top);
		setTitle(R.string.MM_LSU_OUT_TOP); 
		this.dataLoader = new ToolbarHelper(this); 
		this.dataLoader.setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setPermissionManager(this);
		// applyModes depends on rows being filled first; if the check fails, finish runs right
		// away.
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
		// Pairs are matched by position with dbKeyParts, twenty of each, so adding a key means
		// adding its pair at the same index.
		final int[][] idPairs = {
			{ R.id.pckMPTL, R.id.txtMPTL }, 
			{ R.id.pckMPTHalfL, R.id.txtMPTHalfL },
			{ R.id.pckCassetteL, R.id.txtCassetteL },
			{ R.id.pckCassetteHalfL, R.id.txtCassetteHalfL },
			{ R.id.pckCassette1, R.id.txtCassette1 },
			{ R.id.pckCassette2, R.id.txtCassette2 },
			{ R.id.pckCassette3, R.id.txtCassette3 },
			{ R.id.pckCassette4, R.id.txtCassette4 },
			{ R.id.pckDuplexL, R.id.txtDuplexL },
			{ R.id.pckDuplexHalfL, R.id.txtDuplexHalfL },
			{ R.id.pckMPTS, R.id.txtMPTS },
			{ R.id.pckMPTHalfS, R.id.txtMPTHalfS },
			{ R.id.pckCassetteS, R.id.txtCassetteS },
			{ R.id.pckCassetteHalfS, R.id.txtCassetteHalfS },
			{ R.id.pckDuplexS, R.id.txtDuplexS },
			{ R.id.pckDuplexHalfS, R.id.txtDuplexHalfS },
			{ R.id.pckSoftDrawingTop, R.id.txtSoftDrawingTop },
			{ R.id.pckSoftDrawingMPT, R.id.txtSoftDrawingMPT },
			{ R.id.pckSoftDrawingCassette, R.id.txtSoftDrawingCassette },
			{ R.id.pckSoftDrawingDuplex, R.id.txtSoftDrawingDuplex }
		};
		final String[] dbKeyParts = { 
			"SETTING_LSU_OUT_TOP_MPT_L", 
			"SETTING_LSU_OUT_TOP_MPT_HALF_L", 
			"SETTING_LSU_OUT_TOP_CASSETTE_L",
			"SETTING_LSU_OUT_TOP_CASSETTE_HALF_L", 
			"SETTING_LSU_OUT_TOP_CASSETTE_1",
			"SETTING_LSU_OUT_TOP_CASSETTE_2", 
			"SETTING_LSU_OUT_TOP_CASSETTE_3",
			"SETTING_LSU_OUT_TOP_CASSETTE_4",
			"SETTING_LSU_OUT_TOP_DUPLEX_L", 
			"SETTING_LSU_OUT_TOP_DUPLEX_HALF_L",
			"SETTING_LSU_OUT_TOP_MPT_S", 
			"SETTING_LSU_OUT_TOP_MPT_HALF_S", 
			"SETTING_LSU_OUT_TOP_CASSETTE_S",
			"SETTING_LSU_OUT_TOP_CASSETTE_HALF_S", 
			"SETTING_LSU_OUT_TOP_DUPLEX_S", 
			"SETTING_LSU_OUT_TOP_DUPLEX_HALF_S",
			"SETTING_SOFTWARE_DRAWING_OFFSET_TOP",
			"SETTING_SOFTWARE_DRAWING_OFFSET_TOP_MPT",
			"SETTING_SOFTWARE_DRAWING_OFFSET_TOP_CASSETTE",
			"SETTING_SOFTWARE_DRAWING_OFFSET_TOP_DUPLEX"
		};
		
		for (int i = 0; i < dbKeyParts.length; ++i) {
			// Must follow setContentView, because TopPickerRow looks up its views by id in the
			// current layout.
			final TopPickerRow row = new TopPickerRow(idPairs[i][0], idPairs[i][1]);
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
		// Edits are stored even when the screen is only paused; since originalValue is not
		// updated, repeated saves write the same strings again.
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
		// If permissions are missing, no result is set and nothing is saved.
		if (allRequiredPermissionsGranted()) {
	    	if (collectChanges()) saveChanges();
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("IS_DIRTY", this.dirty);
	        // A screen embedded in a parent sets the result on that parent.
	        if (getParent() == null) this.setResult(Activity.RESULT_OK, returnIntent);
	    	else this.getParent().setResult(Activity.RESULT_OK, returnIntent);
		}
		super.finish();
	}

    private void showResetDialog() {

        DialogInterface.OnClickListener resetAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Because modes becomes non-null, applyModes sets preTraversal and does not
                // overwrite originalValue.
                LSUOutTop.this.modes = MModeListScreen.originalModes;
                applyModes();
            }
        };

        runOnUiThread(new Runnable() {
            public void run() {
                Dialog.questionMe(LSUOutTop.this,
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
    	// false on the first load while modes is null; true when a reset has already set modes.
    	Boolean preTraversal = false;
    	if (this.modes == null) this.modes = MModeListScreen.modesToDisplay;
		else preTraversal = true;
    	
    	for (final String key : this.rows.keySet()) {
			final MaintenanceRequest req = this.modes.get(key);
			
			// skip modes that are not available
			if (req == null) continue;
			
			final ParameterInfo info = req.getFirstParameter();
			float min = info.getMinimumValue();
			float max = info.getMaximumValue();
			final int type = info.getDecimalPoint();
			float step = info.getStepChange();
			
			int value;
			try {
				// An unparsable value is logged with the mode's text and falls back to the minimum
				// before scaling.
				value = Integer.parseInt(req.getFirstValue());
			} 
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				AccessLogger
					.getInstance()
					.logDevice("U034 LSUOutTop: detected invalid value (" + req.getFirstValue() + ") " + req.getRequestId(), "ERROR: ");
				value = (int)min;
			}
			float shownValue = value;
			
			// type 1 values are stored in tenths
			if (type == 1) {
				// Example: min -30, max 30 and step 1, with a stored 12, become -3.0, 3.0 and 0.1
				// with a shown value of 1.2; getPickerValue turns 1.2 back into 12.
				min /= 10f;
				max /= 10f;
				step /= 10f;
				shownValue /= 10f;
			}
			
			final TopPickerRow row = this.rows.get(key);
			
			if (row == null) continue;
			
			// Only the first load sets the baseline that collectChanges and saveChanges compare
			// against.
			if (!preTraversal) row.originalValue = value;
			
			applyPickerSettings(row, type, min, max, step, shownValue);
			showRow(row);
		}		
	}
    
    private void applyPickerSettings(final TopPickerRow row, final int type, final float min, final float max, final float step, final float value) {
		row.picker.setNumType(type);
		row.picker.setThreshold(min,  max);
		row.picker.setIncrement(step);
		row.picker.setValue(value);
    }
	
	private void showRow(final TopPickerRow row) {
		// Makes the row readable by collectChanges, which skips pickers that are not visible.
		row.label.setVisibility(View.VISIBLE);
		row.picker.setVisibility(View.VISIBLE);
	}

	/**
	 * Collect whatever user has entered into the UI components. Return true if
	 * any values have changed.
	 */
	private boolean collectChanges() {
		boolean changed = false;
		for (final TopPickerRow row : this.rows.values()) {
			// The float is truncated to int. Pickers that are not visible keep their currentValue,
			// so an unloaded row stays at -1 against -1.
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
		MaintenanceRequest2 template = MModeListScreen.savedTemplate;
		
		// The template is shared through MModeListScreen; a missing template or an empty mode map
		// means no write.
		if (template != null && !template.copyItems().isEmpty()) {
			final Map<String, MaintenanceRequest> modes = template.copyItems();
			
			for (final String key : this.rows.keySet()) {
				final TopPickerRow row = this.rows.get(key);
				// A key missing from the template is skipped even when its row changed.
				if (row.currentValue != row.originalValue) {
					final MaintenanceRequest req = modes.get(key);
					
					// skip modes that are not in the template
					if (req == null) continue;
					
					req.setFirstValue(String.valueOf(row.currentValue));
					template.putItem(req);
				} 
			}
		}
		
		MModeListScreen.savedTemplate = template;
	}
	
	/** 
	 * Pick out the GUI elements and manage state changes.
	 */
	private class TopPickerRow {
		public TextView label;
		public CustomNumberPicker picker;
		/**
		 * -1 marks a row that applyModes has not loaded.
		 */
		public int originalValue = -1;
		public int currentValue = -1;
		
		public TopPickerRow(final int pickerId, final int textViewId) {
			this.picker = (CustomNumberPicker)findViewById(pickerId);
			this.label = (TextView)findViewById(textViewId);
		}
		
		public float getPickerValue() {
			// Shown tenths are scaled back by 10 for type 1, so the result compares with
			// originalValue in stored units.
			return (picker.getNumType() == 1) ? picker.getValue() * 10f : picker.getValue();
		}
	}
}
