/*
 * Shows six maintenance settings on one screen: two number pickers and four color-table spinners.
 * It loads them from the shared mode maps in MModeListScreen and writes any edited values into
 * MModeListScreen.savedTemplate. initViews builds one control object per request id. loadModes
 * then fills those controls from modesToDisplay, or from originalModes after a reset, and records
 * each control's originalValue on the first load only. collectChanges compares current values with
 * the original ones and sets isDirty, and saveToTemplate copies only the differing values into the
 * template. Both run on onPause and again in finish, which returns isDirty to the caller under the
 * "IS_DIRTY" extra.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class U485 extends BaseScreen {
    
    /**
     * Only ever set to true, by collectChanges. Once a difference has been seen, the screen
     * reports IS_DIRTY true even if the user later restores the value.
     */
    private boolean isDirty = false;    //set when user changes the picker value

    /**
     * Keyed by request id. Holds a NumberControl for the ids accepted by isNumberSetting and a
     * SpinnerControl for every other id. Later code casts entries by that same test, so the two
     * must always agree.
     */
    private Map<String, ControlBase> controls = new HashMap<String, ControlBase>();

    private TextView colorTableHeader;
    private View colorTableLine;
    
    /**
     * Null until loadModes first runs. A non-null value when loadModes starts is how it tells a
     * reset reload apart from the first load.
     */
    private Map<String, MaintenanceRequest> modes;
    
    private ToolbarHelper settingsLoader;

    /**
     * The two printer color-table spinners share one option list, taken from the option map of the
     * SETTING_COLOR_TABLE_LIST_PRINTER request.
     */
    public static List<String> getPrintPossibleValues(Map<String, MaintenanceRequest> modes) {
        return getValueOptions(modes, "SETTING_COLOR_TABLE_LIST_PRINTER");
    }

    public static List<String> getCopyPossibleValues(Map<String, MaintenanceRequest> modes) {
        return getValueOptions(modes, "SETTING_COLOR_TABLE_LIST_COPY");
    }

    /** Get the list of possible values for Color Table Printer/Copy list.
     * Uses the currently updated options in the Color Table List.
     * @return valueOptions
     */
    private static List<String> getValueOptions(Map<String, MaintenanceRequest> modes, String key) {
        // Returned empty when the list setting is absent or has no options. loadModes then skips
        // the matching spinners, so they get no adapter and are never made visible.
        ArrayList<String> valueOptions = new ArrayList<String>();

        MaintenanceRequest request = modes.get(key);
        if (request == null) {
            return valueOptions;
        }

        // Copying into a TreeMap orders the options by their string keys, so the spinner lists
        // values in key order. For example, keys "1", "10", "2" appear in that order, not numeric
        // order.
        TreeMap<String, String> mapping = new TreeMap<String, String>(request.getValues());
        if (mapping.isEmpty()) {
            return valueOptions;
        }

        // Only the option values are kept, so a spinner position indexes straight into this list
        // of display strings.
        return new ArrayList<String>(mapping.values());
    }
    
    /**
     * Only these two ids use number pickers; every other id in controls is handled as a spinner.
     */
    private boolean isNumberSetting(String requestID) {
        return requestID.equals("SETTING_CONFIDENTIAL_MODE_LEVEL") || 
                requestID.equals("SETTING_PDF_ROTATION");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before loadModes, which looks up the controls that initViews puts into the map.
        initViews();

        this.setPermissionManager(this);
        // Without the permissions or the app context, nothing is loaded and the screen closes at
        // once. finish repeats the permission check before saving.
        if (allRequiredPermissionsGranted() && (AppState.appContext != null)) {
            loadModes();
        }
        else
            this.finish();
    }

    private void initViews() {
        setContentView(R.layout.mm_u485);
        setTitle(R.string.MM_U485);

        settingsLoader = new ToolbarHelper(U485.this);
        settingsLoader.setupToolbar();
        
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.txtU485Desc)).setText(getString(R.string.MM_U485_NAME).toUpperCase(Locale.ENGLISH));
        
        colorTableHeader = (TextView) findViewById(R.id.txtColorTableHeader);
        colorTableLine = findViewById(R.id.lineColorTableHeader);

        // Row i pairs with requestIds[i]: column 0 is the input view and column 1 is its label.
        // Both arrays must keep the same length and order.
        int[][] ids = new int[][] {
                {R.id.pckConfDocDetection, R.id.txtConfDocDetection},

                {R.id.pckPdfRotation, R.id.txtPdfRotation},

                {R.id.spnColorTable1Prn, R.id.txtColorTable1Prn},
                {R.id.spnColorTable2Prn, R.id.txtColorTable2Prn},
                {R.id.spnColorTable1Copy, R.id.txtColorTable1Copy},
                {R.id.spnColorTable2Copy, R.id.txtColorTable2Copy}
        };

        String[] requestIds = new String[] {
                "SETTING_CONFIDENTIAL_MODE_LEVEL",

                "SETTING_PDF_ROTATION",

                "SETTING_COLOR_TABLE_PRINTER_DEFAULT",
                "SETTING_COLOR_TABLE_PRINTER_CUSTOM",
                "SETTING_COLOR_TABLE_COPY_DEFAULT",
                "SETTING_COLOR_TABLE_COPY_CUSTOM",
        };

        // create control objects for each setting
        for (int i = 0; i < requestIds.length; i++) {
            ControlBase control;

            int spinnerId = ids[i][0];
            int labelId = ids[i][1];
            String requestId = requestIds[i];

            // The control type is chosen from the request id, not from the view. So the views
            // listed for the two number ids must be CustomNumberPicker views, and the rest must be
            // Spinner views.
            if (isNumberSetting(requestId)) {
                control = new NumberControl(spinnerId, labelId);
            } else {
                control = new SpinnerControl(spinnerId, labelId);
            }

            controls.put(requestId, control);
        }

    }
    
    /**
     * True only for the two list settings, whose option maps supply the choices for the
     * color-table spinners rather than a value of their own.
     */
    public static boolean isSpecialCase(String requestId) { 
        return requestId.equals("SETTING_COLOR_TABLE_LIST_PRINTER") || 
                requestId.equals("SETTING_COLOR_TABLE_LIST_COPY");
    }
    
    /**
     * Saving on every pause keeps the template current while the screen is in the background.
     * A setting once saved is written again by every later save, so a value changed back to its
     * originalValue also reaches the template.
     */
    @Override
    protected void onPause() {
        // if there are changes, save them to the template
        if (collectChanges())
            saveToTemplate();
        
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        // The result intent is set only when permissions are granted. A screen closed from
        // onCreate for lack of permissions therefore returns no IS_DIRTY extra.
        if (this.allRequiredPermissionsGranted()) {
            // if there are changes, save them to the template
            if (collectChanges()) {
                saveToTemplate();
            }

            Intent data = new Intent();
            data.putExtra("IS_DIRTY", isDirty);
            // When this activity is hosted inside a parent, the result has to be set on the parent
            // to reach the caller.
            if (getParent() == null) {
                setResult(RESULT_OK, data);
            } else {
                getParent().setResult(RESULT_OK, data);
            }
        }
        super.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_reset_only, menu);  
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reset: {
                showResetConfirmation();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            default: 
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Shows the reset question on the UI thread. Cancel has a null listener, so it changes
     * nothing. Confirming points modes at originalModes and reloads the controls. Because modes is
     * then non-null, loadModes keeps the first-loaded originalValue, so reset values that differ
     * from it become changes to save.
     */
    private void showResetConfirmation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.questionMe(U485.this, R.string.MM_CONFIRM_RESET,
                        R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reload the default modes (not in a separate thread)
                                modes = MModeListScreen.originalModes;
                                loadModes();
                            }
                        }, null);
            }
        });
    }
    
    /**
     * Loads the modes into the controls. After a reset, restores the controls
     * to the original values.
     */
    private void loadModes() {
        boolean isReset = false;

        // On the first load modes is null and is taken from the list screen's display map; any
        // later call is treated as a reset.
        if (modes == null) {
            modes = MModeListScreen.modesToDisplay;
        } else {
            isReset = true;
        }

        // get the possible values for the color table spinners
        List<String> printPossibleValues = getPrintPossibleValues(modes);
        List<String> copyPossibleValues = getCopyPossibleValues(modes);

        // Walks every request in the map, including the two list settings. These have no control,
        // so they pass through both branches without effect.
        for (MaintenanceRequest request : modes.values()) {
            String requestId = request.getRequestId();
            String currentValue = request.getFirstValue();
            float min = 0;
            float max = 0;
            float increment = 0;
            int currentIntValue = 0;
            float displayValue = 0;

            // for number controls, calculate the numbers to show on the control
            ParameterInfo info = request.getFirstParameter();
            // Only int_value settings fill min, max and increment. Other value types leave them at
            // zero.
            if (info.getParameterType().equalsIgnoreCase("int_value")) {
                min = info.getMinimumValue();
                max = info.getMaximumValue();
                int numType = info.getDecimalPoint();
                increment = info.getStepChange();

                try {
                    // A value that fails to parse, such as an empty string, is logged and replaced
                    // by min. With a raw min of 5, both the shown and the recorded value become 5.
                    currentIntValue = Integer.parseInt(currentValue);
                    displayValue = currentIntValue;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AccessLogger.getInstance().logDevice("U485: detected invalid value (" + request.getFirstValue() + ") " + request.getRequestId(), "ERROR: ");
                    displayValue = currentIntValue = (int) min;
                }

                // calculate values when the UI will show decimal values
                if (numType == 1) {
                    min /= 10;
                    max /= 10;
                    increment /= 10;
                    displayValue /= 10;
                }
            }

            // Determine if the item is a SPINNER control or a NUMBERPICKER
            if (isNumberSetting(requestId)) {
                // setup the control values. Show the control if the setting has a value
                NumberControl control = (NumberControl) controls.get(requestId);
                // The picker receives the scaled numbers, while originalValue below stores the
                // unscaled integer.
                this.setupNumberControl(control, min, max, displayValue, increment);

                if (control != null) {
                    // initialize the original value of the control
                    if (!isReset) {
                        // Set only on the first load. After a reset the first-loaded value stays
                        // the baseline for collectChanges.
                        control.originalValue = currentIntValue;
                    }
                    // Visibility is only ever switched on. An empty value leaves the control as
                    // the layout defines it, and collectChanges reads a picker only while it is
                    // visible.
                    showIfNotEmpty(control, currentValue);
                }
            } else {    // All others are SPINNERs
                SpinnerControl control = (SpinnerControl) controls.get(requestId);
                if (control != null) {
                    // An id outside the four color-table ids keeps this empty list and is skipped
                    // below.
                    List<String> possibleValues = new ArrayList<String>();
                    // get its possible values
                    if (requestId.equals("SETTING_COLOR_TABLE_PRINTER_DEFAULT") 
                            || requestId.equals("SETTING_COLOR_TABLE_PRINTER_CUSTOM")) {
                        possibleValues = printPossibleValues;
                    } else if (requestId.equals("SETTING_COLOR_TABLE_COPY_DEFAULT") 
                            || requestId.equals("SETTING_COLOR_TABLE_COPY_CUSTOM")) {
                        possibleValues = copyPossibleValues;
                    }
                    
                    if (!possibleValues.isEmpty()) {
                        // set to the first item if no value found on setting
                        if (currentValue.isEmpty()) {
                            currentValue = possibleValues.get(0);
                        }
                        setupSpinnerControl(control, possibleValues, currentValue);
                        
                        // initialize the original value of the spinner
                        if (!isReset) {
                            control.originalValue = currentValue;
                        }
                        showIfNotEmpty(control, currentValue);
                    }
                }
            }
        }
        
        // show the Color Table section only if there is a value for color table
        updateColorTableVisibility();
    }
    
    private void showIfNotEmpty(NumberControl control, String value) {
        if (!value.isEmpty()) {
            control.label.setVisibility(View.VISIBLE);
            control.numberPicker.setVisibility(View.VISIBLE);
        }
    }

    private void showIfNotEmpty(SpinnerControl control, String value) {
        if (!value.isEmpty()) {
            control.label.setVisibility(View.VISIBLE);
            control.spinner.setVisibility(View.VISIBLE);
        }
    }

    private void setupNumberControl(NumberControl control, float min, float max, float value, float increment) {
        control.numberPicker.setThreshold(min, max);
        control.numberPicker.setValue(value);
        control.numberPicker.setIncrement(increment);
    }

    /**
     * getPosition returns the index of currentValue within possibleValues, or -1 when it is not
     * among them.
     */
    private void setupSpinnerControl(SpinnerControl control, List<String> possibleValues, String currentValue) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, possibleValues);
        int index = adapter.getPosition(currentValue);

        control.spinner.setAdapter(adapter);
        control.spinner.setSelection(index);
        // The listener maps a position back through the same list the adapter shows, so both must
        // stay the same list.
        control.setItemSelectionListener(possibleValues);
    }

    /** Show the color table section if there is a value found for the color tables. */
    private void updateColorTableVisibility() {
        if (hasColorTableValues()) {
            colorTableHeader.setVisibility(View.VISIBLE);
            colorTableLine.setVisibility(View.VISIBLE);
        }
    }

    /** Checks if any color table has a value. This determines if the section will be
     * shown.
     */
    private boolean hasColorTableValues() {
        // Returns true as soon as one spinner has a non-empty originalValue. Spinners whose option
        // list was empty keep "" and never count. A reset does not change originalValue, so the
        // answer stays the same.
        for (String requestId : controls.keySet()) {
            if (!isNumberSetting(requestId)) {
                SpinnerControl control = (SpinnerControl) controls.get(requestId);
                if (!control.originalValue.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Spinners keep currentValue up to date through their selection listeners, so only the pickers
     * need reading here. Any control still equal to its original value gets currentValue reset to
     * it, so saveToTemplate skips it unless an earlier save wrote it.
     */
    private boolean collectChanges() {
        boolean hasChanges = false;

        for (String requestId : controls.keySet()) {
            if (isNumberSetting(requestId)) {
                // get the current value of the control
                NumberControl control = (NumberControl) controls.get(requestId);

                // read the picker only if it is shown
                if (control.numberPicker.getVisibility() == View.VISIBLE) {
                    // getScaledValue undoes the tenths scaling, and the result is rounded to the
                    // nearest integer. For example, a shown value of 2.5 becomes 25.
                    control.currentValue = Math.round(control.getScaledValue());
                }
                // set the data for the modes and check for changes
                if (control.originalValue != control.currentValue) {
                    isDirty = true;
                    hasChanges = true;
                } else {
                    // restore back to normal control values
                    control.currentValue = control.originalValue;
                    hasChanges |= control.saved;
                }
            } else {
                // get the current value of the control
                SpinnerControl control = (SpinnerControl) controls.get(requestId);

                // set the data for the modes and check for changes
                if (!control.originalValue.equals(control.currentValue)) {
                    isDirty = true;
                    hasChanges = true;
                } else {
                    // restore back to normal control values
                    control.currentValue = control.originalValue;
                    hasChanges |= control.saved;
                }
            }
        }
        return hasChanges;
    }
    
    /**
     * Save the changed settings to the saved template.
     */
    private void saveToTemplate() {
        // Nothing is written when there is no saved template or it holds no settings.
        MaintenanceRequest2 template = MModeListScreen.savedTemplate;
        if (template == null || template.copyItems().isEmpty()) {
            return;
        }
        Map<String, MaintenanceRequest> mapSettings = template.copyItems();
        
        //save the changes using picker/spinner
        for (String requestId : controls.keySet()) {
            if (isNumberSetting(requestId)) {
                NumberControl control = (NumberControl) controls.get(requestId);
                // The comparison is repeated here so that only settings whose value differs from
                // the first load, or that an earlier save wrote, are written to the template.
                if (control.currentValue != control.originalValue || control.saved) {
                    MaintenanceRequest setting = mapSettings.get(requestId);
                    if (setting != null) {
                        setting.setFirstValue(String.valueOf(control.currentValue));
                        template.putItem(setting);
                        control.saved = true;
                    }
                }
            } else {
                SpinnerControl control = (SpinnerControl) controls.get(requestId);
                if (!control.currentValue.equals(control.originalValue) || control.saved) {
                    MaintenanceRequest setting = mapSettings.get(requestId);
                    // A spinner setting missing from the template is skipped rather than written.
                    if (setting != null) {
                        setting.setFirstValue(control.currentValue);
                        template.putItem(setting);
                        control.saved = true;
                    }
                }
            }
        }

        // store the template back
        MModeListScreen.savedTemplate = template;
    }
    
    /**
     * Looks up its label with the activity's findViewById. It must therefore be built after
     * setContentView, which initViews guarantees.
     */
    private class ControlBase {
        public TextView label;
        public boolean saved = false;
        
        public ControlBase(int textId) {
            label = (TextView) findViewById(textId);
        }
    }

    private class NumberControl extends ControlBase {
        /**
         * -1 until loadModes records the first value. Afterwards both fields hold unscaled
         * integers.
         */
        public int originalValue = -1;
        public int currentValue = -1;
        
        public CustomNumberPicker numberPicker;
        
        public NumberControl(int pickerId, int textId) {
            super(textId);
            this.numberPicker = (CustomNumberPicker) findViewById(pickerId);
        }
        
        /**
         * Reverses the division by 10 from loadModes when the picker reports numType 1: a shown
         * 2.5 returns 25.0. The type is read from the picker, not from ParameterInfo.
         */
        public float getScaledValue() {
            // multiply by 10 if the picker shows decimal values
            if (numberPicker.getNumType() == 1) {
                return numberPicker.getValue() * 10;
            }

            return numberPicker.getValue();
        }
    }

    private class SpinnerControl extends ControlBase {
        public Spinner spinner;
        
        /**
         * Remains "" until a first load with a non-empty option list sets it.
         */
        public String originalValue = "";
        public String currentValue = "";

        public SpinnerControl(int spinnerId, int textId) {
            super(textId);
            spinner = (Spinner) findViewById(spinnerId);
        }

        /**
         * Each selection copies the chosen option string into currentValue, which is the only way
         * collectChanges learns of a spinner edit.
         */
        public void setItemSelectionListener(final List<String> possibleValues) {
            AdapterView.OnItemSelectedListener tempListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currentValue = possibleValues.get(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            };
            spinner.setOnItemSelectedListener(tempListener);
        }
    }
}
