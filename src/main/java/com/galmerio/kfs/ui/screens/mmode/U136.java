/*
 * Shows and edits the toner near-end settings for CMY and K, which are two numeric thresholds in
 * number pickers and two ON/OFF type switches. The settings come from the shared lists in
 * MModeListScreen. onCreate binds the views and, when permissions are granted and
 * AppState.appContext is set, calls loadSettings. loadSettings shows only the controls whose mode
 * entries exist and records the loaded values in fields. hasChanges compares the visible controls
 * against those fields, and saveChanges writes the edits into MModeListScreen.savedTemplate.
 * Saving runs from both onPause and finish, and finish also returns the IS_DIRTY flag to the
 * caller.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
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
 * Toner near end Settings
 */
public class U136 extends BaseScreen {
  
  /**
   * Null until the first loadSettings, which then fills it from modesToDisplay; a reset sets it to
   * originalModes first, and a non-null value tells loadSettings it is reloading.
   */
  private Map<String, MaintenanceRequest> modes;
  /**
   * Sticky flag returned as the IS_DIRTY extra; no shown code clears it once set.
   */
  private boolean dirty = false;
  /**
   * Set when a switch's state to save differs from the loaded value; only the first load clears
   * it, and hasChanges reads it only while a switch is visible.
   */
  private boolean typeDirty = false;
  
  private CustomNumberPicker cmyPicker;
  private CustomNumberPicker kPicker;
  private TextView cmyLabel;
  private TextView kLabel;
  
  private CompoundButton cmyToggle;
  private CompoundButton kToggle;
  private TextView cmyToggleLabel;
  private TextView kToggleLabel;
  
  private Vector<String> requestIds;
  
  /**
   * -1 means no value has been read; saveChanges skips the CMY and K values while they are still
   * -1.
   */
  private int cmyOriginal = -1;
  private int cmyValue = -1;
  private int kOriginal = -1;
  private int kValue = -1;
  
  /**
   * The *TypeValue fields hold the ON/OFF strings as loaded, and the *TypeSaved fields hold the
   * strings to write back, where null means nothing is written.
   */
  private String cmyTypeValue;
  private String cmyTypeSaved;
  private String kTypeValue;
  private String kTypeSaved;
  
  private ToolbarHelper helper;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    this.setContentView(R.layout.mm_u136);
    this.setTitle(R.string.MM_U136);
    
    helper = new ToolbarHelper(this);
    helper.setupToolbar();
    
    this.getSupportActionBar().setDisplayShowTitleEnabled(true);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    setPermissionManager(this);
    
    TextView theSubTitle = (TextView) findViewById(R.id.txtU136Desc);
    theSubTitle.setText(getString(R.string.MM_U136_NAME).toUpperCase(Locale.ENGLISH));
    
    cmyPicker = (CustomNumberPicker) findViewById(R.id.pckCMY);
    kPicker = (CustomNumberPicker) findViewById(R.id.pckK);
    cmyLabel = (TextView) findViewById(R.id.txtCMY);
    kLabel = (TextView) findViewById(R.id.txtK);
    
    cmyToggle = (CompoundButton) findViewById(R.id.tglCMY);
    kToggle = (CompoundButton) findViewById(R.id.tglK);
    cmyToggleLabel = (TextView) findViewById(R.id.txtCMYswitch);
    kToggleLabel = (TextView) findViewById(R.id.txtKswitch);
    
    // Without permissions or an app context the screen closes at once, and finish then sets no
    // result because its permission check fails.
    if (allRequiredPermissionsGranted() && AppState.appContext != null) {
      
      loadSettings();
    } else {
      finish();
    }
  }

  @Override
  protected void onPause() {
      // Leaving the screen pushes pending edits into the saved template even when it is not
      // finishing, and the saved picker values become the new originals.
      if (hasChanges()) {
          saveChanges();
          cmyOriginal = cmyValue;
          kOriginal = kValue;
      }
      super.onPause();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
  
  @Override
  public void finish() {
    // Both the save and the result are skipped without permissions, so the caller gets no IS_DIRTY
    // extra in that case.
    if (allRequiredPermissionsGranted()) {
      if (hasChanges()) {
        saveChanges();
      }
      Intent result = new Intent();
      result.putExtra("IS_DIRTY", dirty);
      // When this activity is embedded in a parent activity, the result must be set on the parent
      // to reach the caller.
      if (getParent() == null) {
        setResult(Activity.RESULT_OK, result);
      } else {
        getParent().setResult(Activity.RESULT_OK, result);
      }
    }
    super.finish();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_reset_only, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    case R.id.reset:
      // The reset item does not reset directly; it opens the confirmation dialog below.
      refreshDeviceStatus();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Asks for confirmation, then restores the original modes and reloads the screen
   */
  private void refreshDeviceStatus() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            // The cancel button gets a null listener, so only the reset button starts the reload.
            Dialog.questionMe(U136.this, R.string.MM_CONFIRM_RESET,
                              R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON,
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {
                    // Making modes non-null before the reload sends loadSettings down its reset
                    // path, which compares the switches' current states with the original values.
                    modes = MModeListScreen.originalModes;
                    loadSettings();
                                  }
                              }, null);
        }
    });
  }
  
  /**
   * Load the settings from the mode lists and update the UI accordingly
   */
  private void loadSettings() {
    
    // Both strings stay empty on a first load, which skips the switch comparisons below; on a
    // reset they hold each switch's state before it is overwritten.
    String cmyOn = new String();
    String kOn = new String();
    
    MaintenanceRequest setting;
    ParameterInfo param;
    int value = -1;
    float maximum;
    float minimum;
    float value_float;
    float increment;
    int decimal;
    String found;
    Boolean typeChanged = false;
    
    requestIds = MModeListScreen.listOfRequestIDs;
    
    if (modes == null) {
        modes = MModeListScreen.modesToDisplay;
        typeDirty = false;
    } else {
        typeChanged = true;
        if (cmyToggle.isChecked()) {
            cmyOn = "ON";
        } else {
            cmyOn = "OFF";
        }
        if (kToggle.isChecked()) {
            kOn = "ON";
        } else {
            kOn = "OFF";
        }
    }
    
    // The loop walks the ordered request IDs and handles only those with an entry in modes, so a
    // control whose mode is missing never becomes visible.
    for (int i = 0; i < requestIds.size(); i++) {
        found = requestIds.get(i);
      setting = modes.get(found);
      if (setting == null) {
        continue;
      }
        
        if (found.equals("SETTING_TONER_NEAR_END_CMY_TYPE_ONOFF")) {
            
        cmyTypeValue = setting.getFirstValue();
        if (cmyTypeValue != null) {
            if (cmyTypeValue.equals("ON")) {
                cmyToggle.setChecked(true);
            } else {
                cmyToggle.setChecked(false);
            }
            // On a reset, a loaded value that differs from what the switch showed is queued for
            // saving. For example, if the user turned CMY OFF and the original is ON, then cmyOn
            // is "OFF", the loaded value is "ON", and cmyTypeSaved becomes "ON".
            if ((!cmyOn.isEmpty() && !cmyTypeValue.equals(cmyOn))) {
                typeDirty = true;
                dirty = true;
                cmyTypeSaved = cmyTypeValue;
            }
        }
        showControl(cmyToggleLabel, null, cmyToggle);
            
            // On a reset reload, the listener from the earlier load is still attached when
            // setChecked runs above; because cmyTypeValue was already reassigned, a state change
            // there takes the equal branch and saves the loaded value.
            cmyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // listener is added after the initial state is set
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new state is compared with the loaded value. A differing state marks the
                    // screen dirty and is saved; switching back stores the loaded value but leaves
                    // typeDirty set.
                    if (isChecked) {
                        if ("ON".equals(cmyTypeValue)) {
                            cmyTypeSaved = cmyTypeValue;
                        } else {
                            typeDirty = true;
                            dirty = true;
                            cmyTypeSaved = "ON";
                        }
                    } else {
                        if ("OFF".equals(cmyTypeValue)) {
                            cmyTypeSaved = cmyTypeValue;
                        } else {
                            typeDirty = true;
                            dirty = true;
                            cmyTypeSaved = "OFF";
                        }
                    }
                }
            });

        } else if (found.equals("SETTING_TONER_NEAR_END_K_TYPE_ONOFF")) {
      
        kTypeValue = setting.getFirstValue();
        if (kTypeValue != null) {
            if (kTypeValue.equals("ON")) {
                kToggle.setChecked(true);
            } else {
                kToggle.setChecked(false);
            }
            if ((!kOn.isEmpty() && !kTypeValue.equals(kOn))) {
                typeDirty = true;
                dirty = true;
                kTypeSaved = kTypeValue;
            }
        }
        showControl(kToggleLabel, null, kToggle);
            
        kToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // listener is added after the initial state is set
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same logic as the CMY listener, applied to the K switch and its K type
                    // fields.
                    if (isChecked) {
                        if ("ON".equals(kTypeValue)) {
                            kTypeSaved = kTypeValue;
                        } else {
                            typeDirty = true;
                            dirty = true;
                            kTypeSaved = "ON";
                        }
                    } else {
                        if ("OFF".equals(kTypeValue)) {
                            kTypeSaved = kTypeValue;
                        } else {
                            typeDirty = true;
                            dirty = true;
                            kTypeSaved = "OFF";
                        }
                    }
                }
            });
            
    } else if (found.equals("SETTING_TONER_NEAR_END_CMY") || found.equals("SETTING_TONER_NEAR_END_K")) {
      
        param = setting.getFirstParameter();
        minimum = param.getMinimumValue();
      maximum = param.getMaximumValue();
      decimal = param.getDecimalPoint();
      increment = param.getStepChange();
      
      try {
        // A value that is not an integer is logged and replaced by the minimum, so the picker
        // still starts inside its range.
        value = Integer.parseInt(setting.getFirstValue());
      } catch (NumberFormatException e) {
        e.printStackTrace();
        AccessLogger.getInstance().logDevice(
            "U136: detected invalid value (" + setting.getFirstValue() + ") " + setting.getRequestId(),
            "ERROR: ");
        value = (int) minimum;
      }
        
      value_float = value;
      
      // values with one decimal place are stored multiplied by ten
      if (decimal == 1) {
        // For example, a stored value of 25 with minimum 0, maximum 100 and increment 1 is shown
        // as 2.5 in a 0.0 to 10.0 range with steps of 0.1.
        minimum = minimum / 10;
        maximum = maximum / 10;
        increment = increment / 10;
        value_float = value / 10f;
      }
        
        if (found.equals("SETTING_TONER_NEAR_END_CMY")) {
            
            cmyPicker.setThreshold(minimum, maximum);
            cmyPicker.setValue(value_float);
            cmyPicker.setIncrement(increment);
            // The original is recorded only on the first load, so after a reset hasChanges still
            // compares the picker against the first value shown or the value last saved on pause.
            if (!typeChanged) cmyOriginal = value;
            
            showControl(cmyLabel, cmyPicker, null);
            
        } else if (found.equals("SETTING_TONER_NEAR_END_K")) {
            
            kPicker.setThreshold(minimum, maximum);
            kPicker.setValue(value_float);
            kPicker.setIncrement(increment);
            if (!typeChanged) kOriginal = value;
            
            showControl(kLabel, kPicker, null);
        }
      
    }
      
    }
  }
  
  /**
   * Method to tell the overall UI which widgets are ready for presentation
   * @param text Label for the meter, such as K or CMY
   * @param picker Optional picker to show if there's no toggle
   * @param toggle Optional toggle to show if there's no picker
   */
  private void showControl(TextView text, CustomNumberPicker picker, CompoundButton toggle) {
    // Only makes views visible and never hides them; hasChanges later relies on this visibility to
    // know which controls are in use.
    if (text != null && picker != null) {
      text.setVisibility(View.VISIBLE);
      picker.setVisibility(View.VISIBLE);
    } else if (text != null && toggle != null) {
        text.setVisibility(View.VISIBLE);
        toggle.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Check to see if any changes were made to this screen and we want to update the saved list of modes accordingly
   * @return Boolean indicating if there are changes or not
   */
  private boolean hasChanges() {
    boolean changes = false;
    
    // The shown pickers are read whether or not the switches are shown too; a changed switch
    // counts through typeDirty.
    if (cmyPicker.getVisibility() == View.VISIBLE) {
        // A picker with numType 1 shows values scaled by 1/10, so the value is multiplied
        // back. For example, 2.5 becomes 25, matching the stored form that cmyOriginal holds.
        cmyValue = Math.round(cmyPicker.getNumType() == 1 ? cmyPicker.getValue() * 10 : cmyPicker.getValue());
        if (cmyOriginal != cmyValue) {
            changes = true;
            dirty = true;
        } else {
            cmyValue = cmyOriginal;
        }
    }
    if (kPicker.getVisibility() == View.VISIBLE) {
        kValue = Math.round(kPicker.getNumType() == 1 ? kPicker.getValue() * 10 : kPicker.getValue());
        if (kOriginal != kValue) {
            changes = true;
            dirty = true;
        } else {
            kValue = kOriginal;
        }
    }
    if (typeDirty) {
        changes = true;
        dirty = true;
    }
    
    return changes;
  }
  
  /**
   * Update the saved list of modes if changes were made on this screen
   */
  private void saveChanges() {
    HashMap<String, String> settings = new HashMap<String, String>();
    MaintenanceRequest2 request = MModeListScreen.savedTemplate;
    // With no saved template, or one with no modes, nothing is written and all edits stay only in
    // the fields.
    if (request == null || request.copyItems().isEmpty()) {
      return;
    }
    Map<String, MaintenanceRequest> temporaryModes = request.copyItems();
    // The picker modes are looked up without a null check, so this write relies on the template
    // holding them whenever a value has been read.
    if (cmyValue != -1) {
        MaintenanceRequest cmyNearEnd = temporaryModes.get("SETTING_TONER_NEAR_END_CMY");
        cmyNearEnd.setFirstValue(String.valueOf(cmyValue));
        request.putItem(cmyNearEnd);
    }
    if (kValue != -1) {
        MaintenanceRequest kNearEnd = temporaryModes.get("SETTING_TONER_NEAR_END_K");
        kNearEnd.setFirstValue(String.valueOf(kValue));
        request.putItem(kNearEnd);
    }
    // A switch is written only when the template has its mode and a state was chosen, either by
    // the listener or by the reset comparison.
    if (temporaryModes.get("SETTING_TONER_NEAR_END_CMY_TYPE_ONOFF") != null) {
        MaintenanceRequest cmyType = temporaryModes.get("SETTING_TONER_NEAR_END_CMY_TYPE_ONOFF");
        if (cmyTypeSaved != null) {
            cmyType.setFirstValue(cmyTypeSaved);
            request.putItem(cmyType);
        }
    }
    if (temporaryModes.get("SETTING_TONER_NEAR_END_K_TYPE_ONOFF") != null) {
        MaintenanceRequest kType = temporaryModes.get("SETTING_TONER_NEAR_END_K_TYPE_ONOFF");
        if (kTypeSaved != null) {
            kType.setFirstValue(kTypeSaved);
            request.putItem(kType);
        }
    }
    // putMode has already updated the same template object, and this assignment stores it back as
    // the shared saved template.
    MModeListScreen.savedTemplate = request;
  }
  
}
