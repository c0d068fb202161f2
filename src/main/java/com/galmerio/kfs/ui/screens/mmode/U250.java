/*
 * Shows the maintenance count presets (A to E, HT and cassettes 1 to 7) as number pickers, with
 * one row for each preset that appears in the shared request list. loadPresets reads the request
 * IDs and maintenance requests held in static fields of MModeListScreen. It sets each matching
 * picker's range, step and value, records the first-loaded value as that preset's baseline and
 * reveals the row. On onPause and finish, captureEditedValues reads every visible picker back as
 * an integer and compares it with its baseline. When anything differs, savePresets writes the
 * edited values into MModeListScreen.savedTemplate, and finish then reports the sticky IS_DIRTY
 * flag to the caller. The reset menu item reloads the pickers from MModeListScreen.originalModes
 * after the user confirms.
 */
package com.galmerio.kfs.ui.screens.mmode;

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
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Every preset has a saved/edited pair of ints and a label/picker pair, and the same thirteen-way
 * pattern repeats in loadPresets, captureEditedValues and savePresets. Adding or removing a preset
 * means changing the field lists and all three methods together.
 */
public class U250 extends BaseScreen {

    /**
     * Sticky flag set by captureEditedValues whenever a visible picker differs from its baseline.
     * Nothing in this class clears it, so once true it stays true and finish reports it as
     * IS_DIRTY.
     */
    private boolean dirty = false;
    /**
     * Request IDs in display order, re-read from MModeListScreen.listOfRequestIDs on every
     * loadPresets call. Only IDs equal to one of the thirteen preset names produce a row.
     */
    private Vector<String> requestIds;
    /**
     * Maintenance requests keyed by request ID. It stays null until the first loadPresets fills it
     * from MModeListScreen.modesToDisplay, and the reset path replaces it with
     * MModeListScreen.originalModes. Whether it is already non-null is how loadPresets tells a
     * reload from the first load.
     */
    private Map<String, MaintenanceRequest> modes;
    private ToolbarHelper maintenanceHelper;

    // Maintenance Count Preset values, as loaded and as edited
    private int savedCountA = -1;
    /**
     * Each saved value is the raw integer from the request at first load, and each edited value is
     * the picker read back in the same raw units. Both start at -1, meaning never loaded or never
     * captured, and savePresets skips any preset whose edited value is still -1.
     */
    private int editedCountA = -1;

    private int savedCountB = -1;
    private int editedCountB = -1;

    private int savedCountC = -1;
    private int editedCountC = -1;

    private int savedCountD = -1;
    private int editedCountD = -1;

    private int savedCountE = -1;
    private int editedCountE = -1;

    private int savedCountHT = -1;
    private int editedCountHT = -1;

    /**
     * The cassette presets follow the same -1 sentinel and baseline rules as A to E and HT.
     */
    private int savedCountCassette1 = -1;
    private int editedCountCassette1 = -1;

    private int savedCountCassette2 = -1;
    private int editedCountCassette2 = -1;

    private int savedCountCassette3 = -1;
    private int editedCountCassette3 = -1;

    private int savedCountCassette4 = -1;
    private int editedCountCassette4 = -1;

    private int savedCountCassette5 = -1;
    private int editedCountCassette5 = -1;

    private int savedCountCassette6 = -1;
    private int editedCountCassette6 = -1;

    private int savedCountCassette7 = -1;
    private int editedCountCassette7 = -1;

    /**
     * Label and picker for each preset. Rows start with whatever visibility the layout gives them,
     * and showPresetRow only ever makes them visible, so visibility marks the rows
     * captureEditedValues will read.
     */
    private TextView mcntALabel;
    private CustomNumberPicker mcntAPicker;

    private TextView mcntBLabel;
    private CustomNumberPicker mcntBPicker;

    private TextView mcntCLabel;
    private CustomNumberPicker mcntCPicker;

    private TextView mcntDLabel;
    private CustomNumberPicker mcntDPicker;

    private TextView mcntELabel;
    private CustomNumberPicker mcntEPicker;

    private TextView mcntHTLabel;
    private CustomNumberPicker mcntHTPicker;

    private TextView cassette1Label;
    private CustomNumberPicker cassette1Picker;

    private TextView cassette2Label;
    private CustomNumberPicker cassette2Picker;

    private TextView cassette3Label;
    private CustomNumberPicker cassette3Picker;

    private TextView cassette4Label;
    private CustomNumberPicker cassette4Picker;

    private TextView cassette5Label;
    private CustomNumberPicker cassette5Picker;

    private TextView cassette6Label;
    private CustomNumberPicker cassette6Picker;

    private TextView cassette7Label;
    private CustomNumberPicker cassette7Picker;

    /**
     * Sets up the layout, title and toolbar, and looks up all pickers and labels. It leaves
     * through finish if permissions are missing or AppState.appContext is null; otherwise it fills
     * the rows with loadPresets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.mm_u250);
        this.setTitle(R.string.MM_U250);
        maintenanceHelper = new ToolbarHelper(this);
        maintenanceHelper.setupToolbar();

        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load permission manager
        setPermissionManager(this);

        ((TextView) findViewById(R.id.txtU250Desc)).setText(getString(R.string.MM_U250_NAME).toUpperCase(Locale.ENGLISH));

        // The pickers are looked up before the check below because that early finish can still
        // reach captureEditedValues, which reads each picker's visibility. When permissions are
        // granted but the context is null, these fields must already be set.
        mcntAPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTA));
        mcntBPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTB));
        mcntCPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTC));
        mcntDPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTD));
        mcntEPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTE));
        mcntHTPicker = ((CustomNumberPicker) findViewById(R.id.pckMCNTHT));
        cassette1Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette1));
        cassette2Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette2));
        cassette3Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette3));
        cassette4Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette4));
        cassette5Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette5));
        cassette6Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette6));
        cassette7Picker = ((CustomNumberPicker) findViewById(R.id.pckCassette7));

        // Each label is paired with its picker in loadPresets, and showPresetRow reveals the two
        // together.
        mcntALabel = ((TextView) findViewById(R.id.txtMCNTA));
        mcntBLabel = ((TextView) findViewById(R.id.txtMCNTB));
        mcntCLabel = ((TextView) findViewById(R.id.txtMCNTC));
        mcntDLabel = ((TextView) findViewById(R.id.txtMCNTD));
        mcntELabel = ((TextView) findViewById(R.id.txtMCNTE));
        mcntHTLabel = ((TextView) findViewById(R.id.txtMCNTHT));
        cassette1Label = ((TextView) findViewById(R.id.txtCassette1));
        cassette2Label = ((TextView) findViewById(R.id.txtCassette2));
        cassette3Label = ((TextView) findViewById(R.id.txtCassette3));
        cassette4Label = ((TextView) findViewById(R.id.txtCassette4));
        cassette5Label = ((TextView) findViewById(R.id.txtCassette5));
        cassette6Label = ((TextView) findViewById(R.id.txtCassette6));
        cassette7Label = ((TextView) findViewById(R.id.txtCassette7));

        // Either failure exits before loadPresets, so no baselines are recorded and every saved
        // value stays at -1.
        if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
            finish();
            return;
        }

        // On this first call modes is still null, so the values loaded now become the baselines
        // that all later comparisons use.
        loadPresets();
    }

    /**
     * Captures on every pause, so edits reach the shared template whenever the screen leaves the
     * foreground, not only when it finishes. savePresets runs when at least one visible picker
     * differs from its baseline in this capture, or any earlier capture found a difference.
     */
    @Override
    protected void onPause() {
        boolean valuesChanged = captureEditedValues();
        if (valuesChanged) {
            savePresets();
        }

        super.onPause();
    }

    /**
     * Calls the overridden finish explicitly after the base back handling, so a back press also
     * captures, saves and sets the result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Common exit path for back, the toolbar home button and the early exit in onCreate. With
     * permissions granted, it captures the pickers and saves if any visible picker differs from
     * its baseline, then sets RESULT_OK with IS_DIRTY. Without permissions, it finishes with no
     * capture and no result.
     */
    @Override
    public void finish() {
        if (allRequiredPermissionsGranted()) {
            boolean valueChanged = captureEditedValues();
            if (valueChanged) {
                savePresets();
            }

            // IS_DIRTY carries the sticky dirty flag, so it is true if any capture during this
            // screen's life found a change. That includes a change saved at an earlier pause.
            final Intent intent = new Intent();

            // signal we are returning a changed value
            intent.putExtra("IS_DIRTY", dirty);

            // report the result to the parent activity when embedded
            if (this.getParent() == null) {
                // When this activity stands alone, the result goes to whoever started it.
                setResult(RESULT_OK, intent);
            } else {
                this.getParent().setResult(RESULT_OK, intent);
            }
        }

        // The base finish runs in every case, including when permissions were missing and no
        // result was set.
        super.finish();
    }

    /**
     * Inflates the menu that supplies the reset item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reset_only, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the home and reset items it handles itself. Any other item is passed to the
     * base class, and that answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar home button goes through the overridden finish, the same path as back,
            // so edits are saved and the result is set.
            case android.R.id.home: {
                this.finish();
                break;
            }
            // Reset only opens the confirmation dialog; picker values and modes stay as they are
            // until the user confirms.
            case R.id.reset:
                this.refreshDeviceStatus();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * asks for confirmation, then restores the original values
     */
    private void refreshDeviceStatus() {

        // runOnUiThread executes the Runnable at once when already on the UI thread, as it is from
        // the menu handler, and otherwise posts it there.
        runOnUiThread(new Runnable() {
            public void run() {

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

                    // On confirm, modes is replaced with the shared original requests and the
                    // pickers are reloaded. Because modes is then non-null, loadPresets keeps the
                    // first-load baselines, so restored values that differ from what was shown on
                    // entry count as edits. They reach the template only at the next onPause or
                    // finish.
                    public void onClick(DialogInterface dialog, int which) {

                        // Restore the original modes if the user confirms the reset.
                        modes = MModeListScreen.originalModes;
                        loadPresets();
                    }
                };

                // No listener is passed for the cancel button, so nothing in this class reacts to
                // cancelling.
                Dialog.questionMe(U250.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
                        R.string.STATUS_CANCEL_BUTTON, confirmListener, null);
            }
        });
    }

    /**
     * For each ID present in modes, turns the request's first parameter and first value into the
     * picker's range, step and value, then reveals the matching row. IDs missing from modes are
     * skipped, and IDs that match no preset leave the row variables null. Rows are never hidden
     * here, so a reload keeps every row already shown.
     */
    private void loadPresets() {
        // True on every call after the first, which stops a reload from overwriting the baselines.
        // Comparisons therefore always use the values seen when the screen first loaded.
        Boolean hasSavedTemplate = false;

        // Re-read on each call, so a reload uses the current shared list.
        requestIds = MModeListScreen.listOfRequestIDs;

        if (modes == null) { // first time visiting this screen.
            modes = MModeListScreen.modesToDisplay;
        } else {
            hasSavedTemplate = true;
        }

        // Rows follow the order of requestIds; requests in modes whose IDs are not listed are
        // never shown.
        for (int i = 0; i < requestIds.size(); i++) {
            String requestId = requestIds.get(i);
            MaintenanceRequest maintenanceRequest = modes.get(requestId);

            if (null != maintenanceRequest) {
                // Only the first parameter supplies the range, the step and the decimal-point
                // type.
                ParameterInfo parameterInfo = maintenanceRequest.getFirstParameter();
                float minimumValue = parameterInfo.getMinimumValue();
                float maximumValue = parameterInfo.getMaximumValue();
                int numberType = parameterInfo.getDecimalPoint();
                float stepsize = parameterInfo.getStepChange();
                // Stays 0 when the request has no value, an empty value, or text that fails
                // integer parsing. In each of those cases the picker shows 0 and the baseline
                // becomes 0.
                int maintenanceCountPresetValue = 0;

                if ((maintenanceRequest.getFirstValue() != null) && !maintenanceRequest.getFirstValue().isEmpty()) {
                    try {
                        // Integer.parseInt rejects text with a decimal point such as "12.5", so
                        // stored values must be plain integers. In type 1 those integers are
                        // tenths.
                        maintenanceCountPresetValue = Integer.parseInt(maintenanceRequest.getFirstValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // The raw text and the request ID are logged, and loading continues with 0
                        // for this preset.
                        AccessLogger.getInstance().logDevice("U250: detected invalid value (" + maintenanceRequest.getFirstValue() + ") " + maintenanceRequest.getRequestId(), "ERROR: ");
                    }
                }

                // Converted to float so the tenths division below keeps the fraction: 125 becomes
                // 12.5 rather than 12.
                float displayedMCNTValue = (float) maintenanceCountPresetValue;

                // With decimal-point type 1, range, step and value are all divided by 10 for
                // display. For example, a stored 125 with range 0 to 9990 and step 10 shows as
                // 12.5 within 0 to 999 and steps by 1. Any other type is shown unscaled.
                if (numberType == 1) {
                    minimumValue = minimumValue / 10;
                    maximumValue = maximumValue / 10;
                    stepsize = stepsize / 10;
                    displayedMCNTValue /= 10;
                }

                // After processing the data for a particular Maintenance Count Preset, show the row as applicable.
                CustomNumberPicker numberPicker = null;
                // Both stay null when the ID matches no preset, which turns showPresetRow into a
                // no-op for that ID.
                TextView labelTextView = null;

                // Each branch applies the same three picker calls. The baseline keeps the raw
                // integer rather than the scaled display value, so it compares directly with the
                // integers captureEditedValues produces.
                if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_A")) {
                    mcntAPicker.setThreshold(minimumValue, maximumValue);
                    mcntAPicker.setValue(displayedMCNTValue);
                    mcntAPicker.setIncrement(stepsize);

                    // Skipped on reloads, so a confirmed reset never moves the baseline.
                    if (!hasSavedTemplate) {
                        savedCountA = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntAPicker;
                    labelTextView = mcntALabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_B")) {
                    mcntBPicker.setThreshold(minimumValue, maximumValue);
                    mcntBPicker.setValue(displayedMCNTValue);
                    mcntBPicker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountB = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntBPicker;
                    labelTextView = mcntBLabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_C")) {
                    mcntCPicker.setThreshold(minimumValue, maximumValue);
                    mcntCPicker.setValue(displayedMCNTValue);
                    mcntCPicker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountC = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntCPicker;
                    labelTextView = mcntCLabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_D")) {
                    mcntDPicker.setThreshold(minimumValue, maximumValue);
                    mcntDPicker.setValue(displayedMCNTValue);
                    mcntDPicker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountD = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntDPicker;
                    labelTextView = mcntDLabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_E")) {
                    mcntEPicker.setThreshold(minimumValue, maximumValue);
                    mcntEPicker.setValue(displayedMCNTValue);
                    mcntEPicker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountE = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntEPicker;
                    labelTextView = mcntELabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_HT")) {
                    mcntHTPicker.setThreshold(minimumValue, maximumValue);
                    mcntHTPicker.setValue(displayedMCNTValue);
                    mcntHTPicker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountHT = maintenanceCountPresetValue;
                    }

                    numberPicker = mcntHTPicker;
                    labelTextView = mcntHTLabel;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE1")) {
                    cassette1Picker.setThreshold(minimumValue, maximumValue);
                    cassette1Picker.setValue(displayedMCNTValue);
                    cassette1Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette1 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette1Picker;
                    labelTextView = cassette1Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE2")) {
                    cassette2Picker.setThreshold(minimumValue, maximumValue);
                    cassette2Picker.setValue(displayedMCNTValue);
                    cassette2Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette2 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette2Picker;
                    labelTextView = cassette2Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE3")) {
                    cassette3Picker.setThreshold(minimumValue, maximumValue);
                    cassette3Picker.setValue(displayedMCNTValue);
                    cassette3Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette3 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette3Picker;
                    labelTextView = cassette3Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE4")) {
                    cassette4Picker.setThreshold(minimumValue, maximumValue);
                    cassette4Picker.setValue(displayedMCNTValue);
                    cassette4Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette4 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette4Picker;
                    labelTextView = cassette4Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE5")) {
                    cassette5Picker.setThreshold(minimumValue, maximumValue);
                    cassette5Picker.setValue(displayedMCNTValue);
                    cassette5Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette5 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette5Picker;
                    labelTextView = cassette5Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE6")) {
                    cassette6Picker.setThreshold(minimumValue, maximumValue);
                    cassette6Picker.setValue(displayedMCNTValue);
                    cassette6Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette6 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette6Picker;
                    labelTextView = cassette6Label;
                } else if (requestId.equals("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE7")) {
                    cassette7Picker.setThreshold(minimumValue, maximumValue);
                    cassette7Picker.setValue(displayedMCNTValue);
                    cassette7Picker.setIncrement(stepsize);

                    if (!hasSavedTemplate) {
                        savedCountCassette7 = maintenanceCountPresetValue;
                    }

                    numberPicker = cassette7Picker;
                    labelTextView = cassette7Label;
                }

                // Runs for every request found in modes; the null check inside covers IDs that
                // matched none of the branches.
                showPresetRow(labelTextView, numberPicker);
            }
        }
    }

    /**
     * Reveals a label and picker pair together. A null argument, which comes from an unmatched ID,
     * leaves everything unchanged.
     */
    private void showPresetRow(final TextView label, final CustomNumberPicker picker) {
        if (label == null || picker == null) {
            return;
        }

        label.setVisibility(View.VISIBLE);
        picker.setVisibility(View.VISIBLE);
    }

    /* Get the picker values */
    private boolean captureEditedValues() {
        // Reads each visible picker back into raw integer units and compares the result with that
        // preset's baseline. It returns true if a difference was found in this call or in an
        // earlier one (dirty is set and never cleared), so once something was saved every later
        // capture saves again, including a revert to the baseline. Hidden rows are skipped, so
        // their edited values stay at -1 unless an earlier capture set them.
        boolean valuesChanged = false;

        // No need to capture the value if the label or picker is hidden.
        // We already initialized the editCount mediators to sentinel values of -1,
        // so it's safe to bypass this step when the row shouldn't be visible.
        // Also, we don't want to compare hidden items to their respective savedCount mediators.

        // capture Maintenance Count Preset A value only if visible
        if (mcntAPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset A
            editedCountA = Math.round(mcntAPicker.getNumType() == 1 ? mcntAPicker.getValue() * 10 : mcntAPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountA != editedCountA) {
                valuesChanged = true;
                // Because dirty is never reset, a later capture with every value back at its
                // baseline still leaves IS_DIRTY true.
                dirty = true;
            } else { // Make sure the edit mediator holds a sensible value.
                // An unchanged visible preset still ends with an edited value other than -1, so
                // savePresets writes it back as well whenever some other preset changed.
                editedCountA = savedCountA;
            }
        }

        // capture Maintenance Count Preset B value only if visible
        if (mcntBPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset B
            editedCountB = Math.round(mcntBPicker.getNumType() == 1 ? mcntBPicker.getValue() * 10 : mcntBPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountB != editedCountB) {
                valuesChanged = true;
                dirty = true;
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountB = savedCountB;
            }
        }

        // capture Maintenance Count Preset C value only if visible
        if (mcntCPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset C
            editedCountC = Math.round(mcntCPicker.getNumType() == 1 ? mcntCPicker.getValue() * 10 : mcntCPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountC != editedCountC) {
                valuesChanged = true;
                dirty = true;
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountC = savedCountC;
            }
        }

        // capture Maintenance Count Preset D value only if visible
        if (mcntDPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset D
            editedCountD = Math.round(mcntDPicker.getNumType() == 1 ? mcntDPicker.getValue() * 10 : mcntDPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountD != editedCountD) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountD = savedCountD;
            }
        }

        // capture Maintenance Count Preset E value only if visible
        if (mcntEPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset E
            editedCountE = Math.round(mcntEPicker.getNumType() == 1 ? mcntEPicker.getValue() * 10 : mcntEPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountE != editedCountE) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountE = savedCountE;
            }
        }

        // capture Maintenance Count Preset HT value only if visible
        if (mcntHTPicker.getVisibility() == View.VISIBLE) {

            // MCNT Preset HT
            editedCountHT = Math.round(mcntHTPicker.getNumType() == 1 ? mcntHTPicker.getValue() * 10 : mcntHTPicker.getValue());

            // compare the value; if it has been modified then dirty = true
            if (savedCountHT != editedCountHT) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountHT = savedCountHT;
            }
        }

        // capture Maintenance Count Preset Cassette 1 only if visible
        if (cassette1Picker.getVisibility() == View.VISIBLE) {
            // The conversion uses the picker's own number type, not the decimal-point type read in
            // loadPresets. With type 1, a picker showing 12.5 gives 12.5 * 10 = 125, rounded to
            // the nearest integer. With any other type, the shown value is used as is.
            editedCountCassette1 = Math.round(cassette1Picker.getNumType() == 1 ? cassette1Picker.getValue() * 10 : cassette1Picker.getValue());

            // The baseline is set only at first load and saving does not update it. A value saved
            // at one pause is therefore found different again, and saved again, at each later
            // pause or finish.
            if (savedCountCassette1 != editedCountCassette1) {
                valuesChanged = true;
                dirty = true;
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette1 = savedCountCassette1;
            }
        }

        // capture Maintenance Count Preset Cassette 2 only if visible
        if (cassette2Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette2 = Math.round(cassette2Picker.getNumType() == 1 ? cassette2Picker.getValue() * 10 : cassette2Picker.getValue());

            if (savedCountCassette2 != editedCountCassette2) {
                valuesChanged = true;
                dirty = true;
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette2 = savedCountCassette2;
            }
        }

        // capture Maintenance Count Preset Cassette 3 only if visible
        if (cassette3Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette3 = Math.round(cassette3Picker.getNumType() == 1 ? cassette3Picker.getValue() * 10 : cassette3Picker.getValue());

            if (savedCountCassette3 != editedCountCassette3) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette3 = savedCountCassette3;
            }
        }

        // capture Maintenance Count Preset Cassette 4 only if visible
        if (cassette4Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette4 = Math.round(cassette4Picker.getNumType() == 1 ? cassette4Picker.getValue() * 10 : cassette4Picker.getValue());

            if (savedCountCassette4 != editedCountCassette4) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette4 = savedCountCassette4;
            }
        }

        // capture Maintenance Count Preset Cassette 5 only if visible
        if (cassette5Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette5 = Math.round(cassette5Picker.getNumType() == 1 ? cassette5Picker.getValue() * 10 : cassette5Picker.getValue());

            if (savedCountCassette5 != editedCountCassette5) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette5 = savedCountCassette5;
            }
        }

        // capture Maintenance Count Preset Cassette 6 only if visible
        if (cassette6Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette6 = Math.round(cassette6Picker.getNumType() == 1 ? cassette6Picker.getValue() * 10 : cassette6Picker.getValue());

            if (savedCountCassette6 != editedCountCassette6) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette6 = savedCountCassette6;
            }
        }

        // capture Maintenance Count Preset Cassette 7 only if visible
        if (cassette7Picker.getVisibility() == View.VISIBLE) {
            editedCountCassette7 = Math.round(cassette7Picker.getNumType() == 1 ? cassette7Picker.getValue() * 10 : cassette7Picker.getValue());

            if (savedCountCassette7 != editedCountCassette7) {
                valuesChanged = true;
                dirty = true; // trip flag
            } else { // Make sure the edit mediator holds a sensible value.
                editedCountCassette7 = savedCountCassette7;
            }
        }

        // onPause and finish use this result to decide whether to call savePresets.
        return valuesChanged || dirty;
    }

    /**
     * Writes each edited value other than -1 into MModeListScreen.savedTemplate as that request's
     * first value, in the template's raw integer units. Each request is looked up in the
     * template's items by its fixed preset ID, given the new value and put back into the template.
     * A null or empty template is left as it is and nothing is written.
     */
    private void savePresets() {
        Map<String, MaintenanceRequest> savedMaintenanceRequests = new HashMap<>();
        MaintenanceRequest2 savedTemplate = MModeListScreen.savedTemplate;

        if (savedTemplate == null || savedTemplate.copyItems().isEmpty()) {
            // Nothing to update.
            MModeListScreen.savedTemplate = savedTemplate;
            return;
        }

        // Items are read once, and each preset's request is fetched from this map by ID. The
        // template must hold an entry for every preset whose edited value is set.
        savedMaintenanceRequests = savedTemplate.copyItems();
        MaintenanceRequest savedMaintenanceCount;

        // For example, an editedCountA of 125 is stored as the string "125". An edited value of -1
        // means the row was never captured, and that template entry keeps its previous value.
        if (editedCountA != -1) { // Maintenance Count Preset A
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_A");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountA));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountB != -1) { // Maintenance Count Preset B
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_B");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountB));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountC != -1) { // Maintenance Count Preset C
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_C");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountC));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountD != -1) { // Maintenance Count Preset D
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_D");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountD));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountE != -1) { // Maintenance Count Preset E
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_E");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountE));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountHT != -1) { // Maintenance Count Preset HT
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_HT");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountHT));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        // Cassette entries follow the same rule under their own request IDs.
        if (editedCountCassette1 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE1");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette1));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette2 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE2");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette2));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette3 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE3");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette3));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette4 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE4");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette4));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette5 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE5");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette5));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette6 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE6");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette6));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        if (editedCountCassette7 != -1) {
            savedMaintenanceCount = savedMaintenanceRequests.get("SETTING_MAINTENANCE_COUNT_PRESET_CASSETTE7");
            savedMaintenanceCount.setFirstValue(String.valueOf(editedCountCassette7));
            savedTemplate.putItem(savedMaintenanceCount);
        }

        // Storing the template back in the shared static field makes the updated values visible to
        // any code that later reads MModeListScreen.savedTemplate.
        MModeListScreen.savedTemplate = savedTemplate;
    }
}
