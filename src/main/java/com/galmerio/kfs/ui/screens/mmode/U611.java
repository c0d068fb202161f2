/*
 * Edits three fax line-adjustment values and shows each one on a number picker, using the
 * maintenance-mode data held in static fields of MModeListScreen. populatePickers walks
 * listOfRequestIDs, scales each mode's range and value by its decimal-point setting, and records
 * the unscaled values as baselines on the first load only. readPickers turns the picker values
 * back into integers and compares them with those baselines. saveModes then writes the current
 * values into MModeListScreen.savedTemplate. Saving runs on onPause and again in finish, which
 * also returns IS_DIRTY. Reset reloads originalModes into the pickers without moving the
 * baselines.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Maintenance Mode screen for adjusting the fax lines (general, A4 and letter).
 * The values are shown on CustomNumberPicker controls.
 * 
 * Also it takes Reset option
 *
 */
public class U611 extends BaseScreen
{
	/**
	 * populatePickers chooses one of these pickers by mode id: FAX_ADJ_LINES_SET,
	 * FAX_ADJ_LINES_A4_SET, or any other listed id for the letter picker.
	 */
	private CustomNumberPicker pickerLines;
	private CustomNumberPicker pickerLinesA4;
	private CustomNumberPicker pickerLinesLetter;
	private Vector<String> requestIds;

	private Map<String, MaintenanceRequest> modes;

	/**
	 * readPickers sets this whenever a value differs from its baseline, and nothing clears it, so
	 * IS_DIRTY reports any change saved while the screen was open.
	 */
	private boolean dirty = false;

	/**
	 * The saved values are the unscaled integers from the first load and serve as the baseline for
	 * change checks; the current values are what saveModes writes.
	 */
	private int savedLines = 0,
			currentLines = 0,
			savedLinesA4 = 0,
			currentLinesA4 = 0,
			savedLinesLetter = 0,
			currentLinesLetter = 0;
	private ToolbarHelper loader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_u611);
		setTitle(R.string.MM_U611);

		loader = new ToolbarHelper(this);
		loader.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Enable permission handling
		setPermissionManager(this);

		TextView desc = (TextView) findViewById(R.id.txtU611Desc);
		desc.setText(getString(R.string.MM_U611_NAME).toUpperCase(Locale.ENGLISH));

		pickerLines = (CustomNumberPicker) findViewById(R.id.pckAdjustLines);
		pickerLinesA4 = (CustomNumberPicker) findViewById(R.id.pckAdjustLinesA4);
		pickerLinesLetter = (CustomNumberPicker) findViewById(R.id.pckAdjustLinesLetter);

		// Without the permissions or an application context, the screen closes at once and no
		// picker is filled.
		if (allRequiredPermissionsGranted() && AppState.appContext != null)
			populatePickers();
		else
			finish();

	}

	@Override
	protected void onPause()
	{
		// Save changes
		if (readPickers())
			saveModes();
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish()
	{
		if (allRequiredPermissionsGranted())
		{
			// Save changes
			if (readPickers())
				saveModes();

			// When this screen is hosted inside a parent activity, the result is set on the parent
			// instead.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("IS_DIRTY", dirty);
			if (getParent() == null)
				setResult(RESULT_OK, resultIntent);
			else
				getParent().setResult(RESULT_OK, resultIntent);
		}

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_reset_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.reset:
			refreshDeviceStatus();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void refreshDeviceStatus()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Dialog.questionMe(U611.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
						R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Reset only redraws the pickers from originalModes; nothing is saved
						// until readPickers finds a difference on pause or finish.
						modes = MModeListScreen.originalModes;
						populatePickers();
					}
				}, null);

			}
		});
	}

	private void populatePickers()
	{
		// modes is null only on the first call. A reset assigns it beforehand, so later calls
		// leave the baselines unchanged and changes are still measured against the first-loaded
		// values.
		Boolean resettingOrResuming = false;
		requestIds = MModeListScreen.listOfRequestIDs;

		if (modes == null)
			modes = MModeListScreen.modesToDisplay;
		else
			resettingOrResuming = true;

		for (int i = 0; i < requestIds.size(); i++)
		{
			String modeId = requestIds.get(i);
			MaintenanceRequest m = modes.get(modeId);
			// Get the parameters data for this MM mode
			ParameterInfo param = m.getFirstParameter();
			float min = param.getMinimumValue();
			float max = param.getMaximumValue();
			int decimal = param.getDecimalPoint();
			float increment = param.getStepChange();

			int value = 0;
			try
			{
				value = Integer.parseInt(m.getFirstValue());
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
				AccessLogger.getInstance().logDevice("U611: detected invalid value (" + m.getFirstValue() + ") "
						+ m.getRequestId(), "ERROR: ");
				// The fallback uses the stored, unscaled minimum; for example, a bad value with
				// min 50 gives 50, which a one-decimal picker shows as 5.0.
				value = (int) min;
			}

			float adjValue = value;

			// Constrain values to the decimal point to fit into the picker
			if (decimal == 1)
			{
				// Example: min 0, max 200, step 10 and value 35 become a picker range of 0 to 20
				// with step 1, showing 3.5.
				min = min / 10;
				max = max / 10;
				increment = increment / 10;
				adjValue = adjValue / 10;
			}

			if (modeId.equals("FAX_ADJ_LINES_SET"))
			{
				pickerLines.setThreshold(min, max);
				pickerLines.setValue(adjValue);
				pickerLines.setIncrement(increment);
				if (!resettingOrResuming)
					savedLines = value;
			}
			else if (modeId.equals("FAX_ADJ_LINES_A4_SET"))
			{
				pickerLinesA4.setThreshold(min, max);
				pickerLinesA4.setValue(adjValue);
				pickerLinesA4.setIncrement(increment);
				if (!resettingOrResuming)
					savedLinesA4 = value;
			}
			else
			// FAX_ADJ_LINES_TL_SET
			{
				// Any id other than the two above lands on the letter picker, so an extra id in
				// listOfRequestIDs would overwrite these settings.
				pickerLinesLetter.setThreshold(min, max);
				pickerLinesLetter.setValue(adjValue);
				pickerLinesLetter.setIncrement(increment);
				if (!resettingOrResuming)
					savedLinesLetter = value;
			}

		}
	}

	private boolean readPickers()
	{
		boolean changed = false;

		// Convert value to an int, including accounting for decimal values
		// based on the number type of the picker
		currentLines = Math.round(pickerLines.getNumType() == 1 ? pickerLines.getValue() * 10 : pickerLines.getValue());

		// As with the line above, a picker showing 3.5 with number type 1 gives 35, which reverses
		// the division in populatePickers; rounding removes any float error such as 34.99998.
		currentLinesA4 = Math.round(pickerLinesA4.getNumType() == 1 ? pickerLinesA4.getValue() * 10 : pickerLinesA4.getValue());

		currentLinesLetter = Math.round(pickerLinesLetter.getNumType() == 1 ? pickerLinesLetter.getValue() * 10
				: pickerLinesLetter.getValue());

		// Check if any values were changed
		if (savedLines != currentLines)
			changed = dirty = true;
		else
			currentLines = savedLines;
		// The comparisons use unscaled integers, so resetting to the first-loaded value counts as
		// unchanged here; once dirty is set, true is still returned so the revert is saved.
		if (savedLinesA4 != currentLinesA4)
			changed = dirty = true;
		else
			currentLinesA4 = savedLinesA4;
		if (savedLinesLetter != currentLinesLetter)
			changed = dirty = true;
		else
			currentLinesLetter = savedLinesLetter;

		return changed || dirty;

	}

	/**
	 * Save the current state of all modes on this screen
	 */
	private void saveModes()
	{
		// The three ids are looked up without a null check, so the template must contain each of
		// them; each edited object goes back through updateMode.
		Map<String, MaintenanceRequest> newModes = new HashMap<String, MaintenanceRequest>();

		newModes = MModeListScreen.savedTemplate.copyItems();


		MaintenanceRequest m = newModes.get("FAX_ADJ_LINES_SET");
		m.setFirstValue(String.valueOf(currentLines));
		MModeListScreen.savedTemplate.putItem(m);

		m = newModes.get("FAX_ADJ_LINES_A4_SET");
		m.setFirstValue(String.valueOf(currentLinesA4));
		MModeListScreen.savedTemplate.putItem(m);

		m = newModes.get("FAX_ADJ_LINES_TL_SET");
		m.setFirstValue(String.valueOf(currentLinesLetter));
		MModeListScreen.savedTemplate.putItem(m);

	}

}
