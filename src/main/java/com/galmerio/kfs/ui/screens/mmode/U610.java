/*
 * Edits three cut-line maintenance settings with three number pickers and stores the edits in
 * MModeListScreen.savedTemplate. loadValues walks every id in MModeListScreen.listOfRequestIDs. It
 * sends FAX_CUT_LINE_100_SET and FAX_CUT_LINE_AUTO_SET to their own pickers and any other id to
 * the A4 picker, recording raw originals on the first load only. hasPickerChanged reads all three
 * pickers back into raw units and sets isDirty if any differs. saveCutLines then writes all three
 * current values into the template. onPause and finish both run this check-and-save, and finish
 * returns isDirty to the caller as "IS_DIRTY".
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
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U610 extends BaseScreen {
    
    /**
     * Never cleared once set, so a single detected change is reported even if the value is later
     * restored.
     */
    private boolean isDirty = false;
    
    /**
     * Each original/current pair holds raw setting units, tenths when numType is 1, not the values
     * shown on the pickers.
     */
    private int originalCutLine100 = 0;
    private int currentCutLine100 = 0;
    
    private int originalCutLineAuto = 0;
    private int currentCutLineAuto = 0;

    private int originalCutLineA4 = 0;
    private int currentCutLineA4 = 0;

    private CustomNumberPicker cutLine100Picker;
    private CustomNumberPicker cutLineAutoPicker;
    private CustomNumberPicker cutLineA4Picker;
    
    private Vector<String> requestIds;
    
    /**
     * Null until the first load; being non-null on entry to loadValues is what marks a reset
     * reload.
     */
    private Map<String, MaintenanceRequest> modes;
    
    private ToolbarHelper settingsLoader;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u610);
        setTitle(R.string.MM_U610);

        settingsLoader = new ToolbarHelper(U610.this);
        settingsLoader.setupToolbar();

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setPermissionManager(this);
        ((TextView) findViewById(R.id.txtU610Desc))
                .setText(getString(R.string.MM_U610_NAME).toUpperCase(Locale.ENGLISH));

        cutLine100Picker = (CustomNumberPicker) findViewById(R.id.pckCutLine100);
        cutLineAutoPicker = (CustomNumberPicker) findViewById(R.id.pckCutLineAuto);
        cutLineA4Picker = (CustomNumberPicker) findViewById(R.id.pckCutLineA4);

        // All three pickers must be found before loadValues writes into them.
        if (allRequiredPermissionsGranted() && (AppState.appContext != null))
            loadValues();
        else
            this.finish();
    }
    
    @Override
    protected void onPause() {  
        // if there are changes, save them to memory
        if (hasPickerChanged())
            saveCutLines();
        
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void finish() {
        // Without permissions, nothing is saved and no result is set, matching the early finish in
        // onCreate.
        if (this.allRequiredPermissionsGranted()) {
            // if there are changes, save them to memory
            if (hasPickerChanged()) {
                saveCutLines();
            }
            
            Intent data = new Intent();    
            data.putExtra("IS_DIRTY", isDirty);            
            // A hosted activity must set the result on its parent for it to reach the caller.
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
        switch(item.getItemId()) {    
            case R.id.reset: {
                // ask before resetting the values
                refreshDeviceStatus();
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
     * Only shows the reset confirmation. Confirming reloads the pickers from originalModes, while
     * the original fields keep their first-loaded values, so reset values that differ count as
     * changes.
     */
    private void refreshDeviceStatus() {
        // show the reset confirmation on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                            
                Dialog.questionMe(U610.this, R.string.MM_CONFIRM_RESET, 
                        R.string.MM_BUTTON_RESET,
                        R.string.STATUS_CANCEL_BUTTON,
                        new DialogInterface.OnClickListener() {    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //load the default modes (not in a separate thread)
                                modes = MModeListScreen.originalModes;
                                loadValues();
                            }
                }, null);
            }
        });
    }
    
    /**
     * Loads the values into the pickers. After a reset, restores the pickers
     * to the original values.
     */
    private void loadValues() {
        boolean isReset = false;
                
        // Every id in this list must have an entry in modes, since its ParameterInfo is read
        // without a check.
        requestIds = MModeListScreen.listOfRequestIDs;   
        if (modes == null)
            modes = MModeListScreen.modesToDisplay;
        else
            isReset = true; 
            
        for(int i = 0; i < requestIds.size(); i++) {
            String requestId = requestIds.get(i);
            MaintenanceRequest request = modes.get(requestId);
            
            // calculate the numbers to show on the control
            ParameterInfo info = request.getFirstParameter();
            float min = info.getMinimumValue();
            float max = info.getMaximumValue();
            float increment = info.getStepChange();
            int numType = info.getDecimalPoint();
            
            int currentIntValue = 0;
            String currentValue = request.getFirstValue();
            float displayValue = 0;
            try {
                // An unparseable value is logged and falls back to min, both for the picker and
                // for the recorded original.
                currentIntValue = Integer.parseInt(currentValue);
                displayValue = currentIntValue;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AccessLogger.getInstance().logDevice("U610: detected invalid value (" + request.getFirstValue() + ") " + request.getRequestId(), "ERROR: ");
                
                displayValue = currentIntValue = (int) min;
            }
            // calculate values when the UI will show decimal values
            if (numType == 1) {
                min /= 10;
                max /= 10;
                increment /= 10;
                displayValue /= 10;
            }
            
            // setup the control values
            if (requestId.equals("FAX_CUT_LINE_100_SET")) {
                cutLine100Picker.setThreshold(min, max);
                cutLine100Picker.setValue(displayValue);
                cutLine100Picker.setIncrement(increment);
                
                // initialize the original value of the control
                if (!isReset)
                    originalCutLine100 = currentIntValue;
            } else if (requestId.equals("FAX_CUT_LINE_AUTO_SET")) {
                cutLineAutoPicker.setThreshold(min, max);
                cutLineAutoPicker.setValue(displayValue);
                cutLineAutoPicker.setIncrement(increment);
                
                // initialize the original value of the control
                if (!isReset)
                    originalCutLineAuto = currentIntValue;
            } else {
                cutLineA4Picker.setThreshold(min, max);
                cutLineA4Picker.setValue(displayValue);
                cutLineA4Picker.setIncrement(increment);
                
                // initialize the original value of the control
                if (!isReset)
                    originalCutLineA4 = currentIntValue;
            }
            
        }
    }

    /**
     * All three pickers are converted back to raw units before any comparison, so every current
     * field is fresh. For example, a shown 12.0 with numType 1 becomes 120, rounded to the nearest
     * integer.
     */
    private boolean hasPickerChanged() {
        boolean hasChanged = false;
        
        // multiply by 10 if input is increments of 0.1
        
        // get the cut line pickers
        if (cutLine100Picker.getNumType() == 1)
            currentCutLine100 = Math.round(cutLine100Picker.getValue() * 10);
        else
            currentCutLine100 = (int) cutLine100Picker.getValue();
        
        if (cutLineAutoPicker.getNumType() == 1)
            currentCutLineAuto = Math.round(cutLineAutoPicker.getValue() * 10);
        else
            currentCutLineAuto = (int) cutLineAutoPicker.getValue();
        
        if (cutLineA4Picker.getNumType() == 1)
            currentCutLineA4 = Math.round(cutLineA4Picker.getValue() * 10);
        else
            currentCutLineA4 = (int) cutLineA4Picker.getValue();
        
        // check if there a change from the original/loaded value
        if (originalCutLine100 != currentCutLine100) {
            isDirty = true;
            hasChanged = true;
        } else 
            // restore back to normal picker value
            currentCutLine100 = originalCutLine100;
        
        if (originalCutLineAuto != currentCutLineAuto) {
            isDirty = true;
            hasChanged = true;
        } else
            // restore back to normal picker value
            currentCutLineAuto = originalCutLineAuto;

        // Section for A4
        if (originalCutLineA4 != currentCutLineA4) {
            isDirty = true;
            hasChanged = true;
        } else {
            // restore back to normal picker value
            currentCutLineA4 = originalCutLineA4;
        }
        
        return hasChanged || isDirty;
    }
    
    /**
     * Writes all three current values, not just the changed ones. Unchanged values equal their
     * originals, so rewriting them keeps the stored value. All three ids must be present in the
     * template settings.
     */
    private void saveCutLines() {
        Map<String, MaintenanceRequest> newModes = new HashMap<String, MaintenanceRequest>();
        Map<String, MaintenanceRequest> mapSettings = MModeListScreen.savedTemplate.copyItems();
        
        //save the changes using picker
        // FAX_CUT_LINE_100_SET
        MaintenanceRequest cutLine100Setting = mapSettings.get("FAX_CUT_LINE_100_SET");
        cutLine100Setting.setFirstValue(String.valueOf(currentCutLine100));
        MModeListScreen.savedTemplate.putItem(cutLine100Setting);
        // FAX_CUT_LINE_AUTO_SET
        MaintenanceRequest cutLineAutoSetting = mapSettings.get("FAX_CUT_LINE_AUTO_SET");
        cutLineAutoSetting.setFirstValue(String.valueOf(currentCutLineAuto));
        MModeListScreen.savedTemplate.putItem(cutLineAutoSetting);
        // FAX_CUT_LINE_A4_SET
        MaintenanceRequest cutLineA4Setting = mapSettings.get("FAX_CUT_LINE_A4_SET");
        cutLineA4Setting.setFirstValue(String.valueOf(currentCutLineA4));
        MModeListScreen.savedTemplate.putItem(cutLineA4Setting);
    }

}
