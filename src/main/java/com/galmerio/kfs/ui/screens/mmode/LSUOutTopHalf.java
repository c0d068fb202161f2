/*
 * Edits four maintenance-mode offset settings with number pickers and writes changed values into
 * the shared saved template held by MModeListScreen. refreshDeviceStatus builds one PickerHolder
 * per setting ID. loadValues then fills and shows the pickers for IDs present in the current mode
 * map, and collectChanges reads the pickers back and compares them with the values first loaded.
 * onPause and finish both collect and save, and finish also reports through IS_DIRTY whether
 * anything changed, so the parent screen can reload its modes.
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

public class LSUOutTopHalf extends BaseScreen {

    /**
     * Pairs a picker and its label for one setting. loadedValue and currentValue hold raw integer
     * values as stored in the request, and both start at -1, so a holder whose setting was never
     * loaded compares equal and is never reported as changed.
     */
    private class PickerHolder {
        public CustomNumberPicker picker;
        public TextView label;
        public int loadedValue = -1;
        public int currentValue = -1;
        public boolean saved = false;

        public PickerHolder(int pickerId, int textId) {
            this.picker = (CustomNumberPicker) findViewById(pickerId);
            this.label = (TextView) findViewById(textId);
        }

        /**
         * Converts the picker's displayed value back to the stored integer form: with number type
         * 1 the picker shows tenths, so a displayed 1.5 becomes 15; other types are returned as
         * shown.
         */
        public float getScaledValue() {
            return (this.picker.getNumType() == 1) ? this.picker.getValue() * 10 : this.picker.getValue();
        }
    }

    /**
     * Set true by collectChanges on the first difference and never cleared, so finish still
     * reports IS_DIRTY even if a later pass finds no change.
     */
    private boolean dirty = false;

    private ToolbarHelper helper;

    /**
     * Null until loadValues first runs; once set, later loads treat themselves as reloads and keep
     * the loadedValue baseline.
     */
    private Map<String, MaintenanceRequest> modes;
    /**
     * Keyed by setting ID; filled by refreshDeviceStatus and read by every load, collect and save
     * pass.
     */
    private Map<String, LSUOutTopHalf.PickerHolder> pickers = new HashMap<String, LSUOutTopHalf.PickerHolder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        this.setContentView(R.layout.mm_lsu_out_top_half);
        super.setTitle(R.string.MM_LSU_OUT_TOP_HALF);

        // Initialize toolbar
        this.helper = new ToolbarHelper(this);
        this.helper.setupToolbar();

        // Set up back button
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up permissions
        this.setPermissionManager(this);

        // Stops before any pickers are built when permissions are missing or there is no
        // application context; finish then skips saving because it checks permissions as well.
        if (!this.allRequiredPermissionsGranted() || AppState.appContext == null) {
            this.finish();
            return;
        }

        // Holders must exist before loadValues runs, since loadValues only visits IDs already in
        // pickers.
        this.refreshDeviceStatus();
        this.loadValues();
    }

    private void refreshDeviceStatus() {
        // Rows of viewList line up by index with paramList, so the Nth setting ID is bound to the
        // Nth picker and label; reordering one array without the other would pair settings with
        // the wrong views.
        final int[][] viewList = new int[][] {
            {R.id.pckOffsetCassetteHalf, R.id.txtOffsetCassetteHalf},
            {R.id.pckOffsetMPTHalf, R.id.txtOffsetMPTHalf},
            {R.id.pckOffsetDuplexHalf, R.id.txtOffsetDuplexHalf},
            {R.id.pckOffsetPFHalf, R.id.txtOffsetPFHalf}
        };

        String[] paramList = {
            "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_HALF",
            "SETTING_LSU_OUT_TOP_OFFSET_MPT_HALF",
            "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_HALF",
            "SETTING_LSU_OUT_TOP_OFFSET_PF_HALF"
        };

        for (int index = 0; index < paramList.length; index++) {
            int pickerId = viewList[index][0];
            int textId = viewList[index][1];

            LSUOutTopHalf.PickerHolder initPickerHolder = new LSUOutTopHalf.PickerHolder(pickerId, textId);
            this.pickers.put(paramList[index], initPickerHolder);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_reset_only, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.reset:
                this.confirmReset();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps edits when the screen goes to the background, not only when
        // it closes.
        if (this.collectChanges()) {
            saveTemplate();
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
        // Without permissions the screen ends without saving or setting a result.
        if (this.allRequiredPermissionsGranted()) {
            if (this.collectChanges()) {
                this.saveTemplate();
            }

            // Pass IS_DIRTY signal to parent screen
            Intent data = new Intent();
            data.putExtra("IS_DIRTY", this.dirty);

            // When this activity is embedded in a parent activity, the result has to be set on
            // that parent to be delivered.
            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, data);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, data);
            }
        }

        super.finish();
    }

    private void confirmReset() {
        // Initialize confirmListener as onClickListener for confirmation dialog
        final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset to original value map
                LSUOutTopHalf.this.modes = MModeListScreen.originalModes;
                LSUOutTopHalf.this.loadValues();
            }
        };

        // Show confirmation dialog
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.questionMe(LSUOutTopHalf.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
                        R.string.STATUS_CANCEL_BUTTON, confirmListener, null);
            }
        });
    }

    private void loadValues() {
        final int DECIMAL_EN = 1;

        Boolean isSaveState = false;

        // Initialize values to be displayed
        if (this.modes == null) {
            // The first load takes the map shown by the mode list; later calls, such as after a
            // reset, reuse modes and only set isSaveState.
            this.modes = MModeListScreen.modesToDisplay;
        } else {
            isSaveState = true;
        }

        // Update layout
        for (String requestId : pickers.keySet()) {

            MaintenanceRequest mode = this.modes.get(requestId);
            // Settings absent from the current mode map keep their picker hidden and their -1
            // values.
            if (mode == null) {
                continue;
            }

            ParameterInfo param = mode.getFirstParameter();
            float minimumValue = param.getMinimumValue();
            float maximumValue = param.getMaximumValue();
            int numType = param.getDecimalPoint();
            float stepChange = param.getStepChange();
            int value = 0;

            // An unparsable stored value falls back to the parameter minimum, truncated to int,
            // and is logged instead of aborting the load.
            try {
                value = Integer.parseInt(mode.getFirstValue());
            }
            catch (NumberFormatException e) {
                e.printStackTrace();

                // Set value to minimum and log entry
                value = (int) minimumValue;
                AccessLogger.getInstance().logDevice(
                    "U034 LSUOutTopHalf: detected invalid value (" + mode.getFirstValue() + ") " + mode.getRequestId(),
                    "ERROR: ");
            }
            float currentValue = value;

            // Decimal settings are stored as integers in tenths, so the limits, step and value are
            // divided by 10 for display. For example, a stored 15 with range -50..50 and step 1
            // shows as 1.5 in range -5.0..5.0 with step 0.1.
            if (numType == DECIMAL_EN) {
                minimumValue /= 10.0f;
                maximumValue /= 10.0f;
                stepChange /= 10.0f;
                currentValue /= 10.0f;
            }

            LSUOutTopHalf.PickerHolder holder = pickers.get(requestId);
            if (holder == null) {
                continue;
            }

            // Only the first load sets the baseline; reloads leave it so that collectChanges still
            // compares against the opening values.
            if (!isSaveState) {
                // Set original values
                holder.loadedValue = value;
            }

            applyPickerValues(holder, numType, minimumValue, maximumValue, stepChange, currentValue);
            showPicker(holder); // Display
        }
    }

    private void applyPickerValues(LSUOutTopHalf.PickerHolder holder, int numType, float minimum, float maximum,
            float step, float value) {
        holder.picker.setNumType(numType);
        holder.picker.setThreshold(minimum, maximum);
        holder.picker.setIncrement(step);
        holder.picker.setValue(value);
    }

    private void showPicker(LSUOutTopHalf.PickerHolder holder) { // Display picker
        holder.label.setVisibility(View.VISIBLE);
        holder.picker.setVisibility(View.VISIBLE);
    }

    private boolean collectChanges() {
        boolean valueWasChanged = false;

        for (LSUOutTopHalf.PickerHolder pickerHolder : this.pickers.values()) {
            // Hidden pickers were never loaded, so their currentValue is left as it was.
            if (pickerHolder.picker.getVisibility() == View.VISIBLE) {
                // Get current value
                pickerHolder.currentValue = Math.round(pickerHolder.getScaledValue());
            }

            // Set dirty flag if there was a change
            if (pickerHolder.loadedValue != pickerHolder.currentValue) {
                // Any holder that differs from its baseline marks the screen dirty and makes the
                // caller save.
                this.dirty = true;
                valueWasChanged = true;
            } else { // Reset value
                pickerHolder.currentValue = pickerHolder.loadedValue;
                valueWasChanged |= pickerHolder.saved;
            }
        }

        return valueWasChanged;
    }

    private void saveTemplate() {
        MaintenanceRequest2 template = MModeListScreen.savedTemplate;
        // Returns without writing anything when there is no saved template or it has no items; a
        // change is then reported only through dirty.
        if (template == null || template.copyItems().isEmpty()) {
            MModeListScreen.savedTemplate = template;
            return;
        }

        Map<String, MaintenanceRequest> requests = template.copyItems();

        for (String requestId : this.pickers.keySet()) {
            LSUOutTopHalf.PickerHolder pickerHolder = this.pickers.get(requestId);

            // Add change if there is one
            if (pickerHolder.currentValue != pickerHolder.loadedValue || pickerHolder.saved) {
                // IDs missing from the template are skipped, so only settings the template already
                // holds are updated.
                MaintenanceRequest modeRequest = requests.get(requestId);
                if (modeRequest == null) {
                    continue;
                }

                // Set value and add to map
                modeRequest.setFirstValue(String.valueOf(pickerHolder.currentValue));
                // The value goes back as its integer string, for example 15 for a displayed 1.5,
                // and the request is written into the template with putItem.
                template.putItem(modeRequest);
                pickerHolder.saved = true;
            }
        }

        MModeListScreen.savedTemplate = template;
    }
}
