/*
 * Edits one numeric maintenance setting, the first id in MModeListScreen.listOfRequestIDs, with a
 * single number picker. loadValues fills the picker from modesToDisplay, or from originalModes
 * after the reset dialog, and records the raw integer in originalRings on the first load only.
 * hasPickerChanged reads the picker back into raw units and sets isDirty when it differs.
 * saveRings then writes currentRings into MModeListScreen.savedTemplate under FAX_RINGS_F_T_SET.
 * This check-and-save runs in onPause and again in finish, which returns isDirty to the caller as
 * "IS_DIRTY".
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

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U604 extends BaseScreen {
    /**
     * Never cleared once set, so one detected difference is reported even if the value is later
     * restored.
     */
    private boolean isDirty = false;    //set when user changes the picker value
    
    /**
     * Both ring fields hold raw setting units: tenths when numType is 1, not the number shown on
     * the picker.
     */
    private int originalRings = 0; 
    private int currentRings = 0;
    private CustomNumberPicker ringsPicker;
    
    private Vector<String> requestIds;
    
    /**
     * Null until the first load. A non-null value on entry to loadValues marks a reset reload.
     */
    private Map<String, MaintenanceRequest> modes;
    
    private ToolbarHelper settingsLoader;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u604);
        setTitle(R.string.MM_U604);

        settingsLoader = new ToolbarHelper(U604.this);
        settingsLoader.setupToolbar();

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setPermissionManager(this);
        ((TextView) findViewById(R.id.txtU604Desc)).setText(getString(R.string.MM_U604_NAME).toUpperCase(Locale.ENGLISH));
        // The picker must be found before loadValues runs, because loadValues writes into it.
        ringsPicker = (CustomNumberPicker) findViewById(R.id.pckRingsFTSet);

        if (allRequiredPermissionsGranted() && (AppState.appContext != null))
            loadValues();
        else
            this.finish();
    }
    
    @Override
    protected void onPause() {  
        // if there are changes, save them to memory
        if (hasPickerChanged())
            saveRings();
        
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void finish() {
        // The save and the result are skipped without permissions, matching the early finish in
        // onCreate.
        if (this.allRequiredPermissionsGranted()) {
            // if there are changes, save them to memory
            if (hasPickerChanged()) {
                saveRings();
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
     * Only shows the reset confirmation. Confirming reloads the picker from originalModes, while
     * originalRings keeps the first-loaded value, so a reset value that differs is saved as a
     * change.
     */
    private void refreshDeviceStatus() {
        // show the reset confirmation on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                            
                Dialog.questionMe(U604.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
                        R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {    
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
     * Loads the value into the picker. After a reset, restores the picker
     * to the original value.
     */
    private void loadValues() {
        boolean isReset = false;
        
        // firstElement requires a non-empty list, and that id must be present in modes.
        requestIds = MModeListScreen.listOfRequestIDs;
        
        if (modes == null)
            modes = MModeListScreen.modesToDisplay;
        else
            isReset = true; 
        
        String requestId = requestIds.firstElement();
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
            // An unparseable value is logged and falls back to min, both for the picker and for
            // originalRings.
            currentIntValue = Integer.parseInt(currentValue);
            displayValue = currentIntValue;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AccessLogger.getInstance().logDevice("U604: detected invalid value (" + request.getFirstValue() + ") " + request.getRequestId(), "ERROR: ");
            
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
        if (requestId.equals("FAX_RINGS_F_T_SET")) {
            ringsPicker.setThreshold(min, max);
            ringsPicker.setValue(displayValue);
            ringsPicker.setIncrement(increment);
            
            // initialize the original value of the control
            if (!isReset)
                originalRings = currentIntValue;
        }
    }

    /**
     * Converts the picker back to raw units and compares them with originalRings. A shown 3.5 with
     * numType 1 becomes 35, which equals an original 35, so no change is reported. The product is
     * rounded to the nearest integer. Once any change was found, true is returned from then on,
     * so a value reverted after a save is written again.
     */
    private boolean hasPickerChanged() {
        boolean hasChanged = false;
        // multiply by 10 if input is increments of 0.1
        // get the rings F/T Set
        if (ringsPicker.getNumType() == 1) {
            currentRings = Math.round(ringsPicker.getValue() * 10);
        } else {
            currentRings = (int) ringsPicker.getValue();
        }
        
        // check if there a change from the original/loaded value
        if (originalRings != currentRings) {
            isDirty = true;
            hasChanged = true;
        } else
            // restore back to normal picker value
            currentRings = originalRings;
        
        return hasChanged || isDirty;
    }

    /**
     * Always writes to FAX_RINGS_F_T_SET, whichever id loadValues read. A template and that
     * setting must exist, and setIntValue takes the raw units held in currentRings.
     */
    private void saveRings() {
        //save the changes using picker
        MaintenanceRequest ringsSetting = MModeListScreen.savedTemplate.getItemCopy("FAX_RINGS_F_T_SET");
        ringsSetting.setFirstValueNumber(currentRings);
        MModeListScreen.savedTemplate.putItem(ringsSetting);
    }
}
