/*
 * Edits six black-and-white LSU out top settings as a maintenance-mode child screen, with one
 * number picker per feed source (MPT, cassette, duplex) and size (large, small). Values come from
 * the static maps on MModeListScreen. loadValues shows a picker and its label only for request IDs
 * present in the current modes map, and it records each starting value as that setting's baseline.
 * When the screen pauses or finishes, hasChanges reads the visible pickers back into stored
 * integers, and saveChanges writes any that differ into MModeListScreen.savedTemplate. The
 * IS_DIRTY result tells the caller whether any difference was found.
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
import java.util.Map;
import java.util.Vector;

/**
 * Maintenance mode screen for the black and white LSU out top adjustments.
 */
public class LSUOutTopBW extends BaseScreen {

  private ToolbarHelper helper;

  /**
   * Set to true whenever hasChanges finds a differing value and never cleared in this class, so it
   * records whether any edit was seen while the screen was open; it is returned as the IS_DIRTY
   * extra.
   */
  private boolean dirty = false;

  /**
   * Null until the first loadValues, which then takes MModeListScreen.modesToDisplay. A non-null
   * map on a later load marks that load as a reset, so the baselines below are kept.
   */
  private Map<String, MaintenanceRequest> modes;

  private Vector<String> requestIds;

  private CustomNumberPicker mptLargePicker;
  private CustomNumberPicker cassetteLargePicker;
  private CustomNumberPicker duplexLargePicker;
  private CustomNumberPicker mptSmallPicker;
  private CustomNumberPicker cassetteSmallPicker;
  private CustomNumberPicker duplexSmallPicker;

  private TextView mptLargeLabel;
  private TextView cassetteLargeLabel;
  private TextView duplexLargeLabel;
  private TextView mptSmallLabel;
  private TextView cassetteSmallLabel;
  private TextView duplexSmallLabel;

  /**
   * Each setting has a baseline (the stored integer at first load, or the value last saved on
   * pause) and a value (the integer read back from its picker). Both start at 0, so a setting
   * whose picker never became visible compares equal and is never saved.
   */
  private int mptLargeOriginal = 0;
  private int mptLargeValue = 0;
  private int cassetteLargeOriginal = 0;
  private int cassetteLargeValue = 0;
  private int duplexLargeOriginal = 0;
  private int duplexLargeValue = 0;

  private int mptSmallOriginal = 0;
  private int mptSmallValue = 0;
  private int cassetteSmallOriginal = 0;
  private int cassetteSmallValue = 0;
  private int duplexSmallOriginal = 0;
  private int duplexSmallValue = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mm_lsu_out_top_bw);
    setTitle(R.string.MM_LSU_OUT_TOP_BW);
    helper = new ToolbarHelper(this);
    helper.setupToolbar();

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setPermissionManager(this);
    // Views are bound and values loaded only when permissions are granted and an application
    // context exists; otherwise the screen closes immediately.
    if (allRequiredPermissionsGranted() && AppState.appContext != null) {
      refreshDeviceStatus();
    } else {
      finish();
    }

  }

  /**
   * Binds the picker and label fields before loadValues runs, because loadValues configures them
   * and hasChanges later reads their visibility.
   */
  private void refreshDeviceStatus () {
    mptLargePicker = (CustomNumberPicker)this.findViewById(R.id.pckMPTL);
    cassetteLargePicker = (CustomNumberPicker)this.findViewById(R.id.pckCassetteL);
    duplexLargePicker = (CustomNumberPicker)this.findViewById(R.id.pckDuplexL);
    mptSmallPicker = (CustomNumberPicker)this.findViewById(R.id.pckMPTS);
    cassetteSmallPicker = (CustomNumberPicker)this.findViewById(R.id.pckCassetteS);
    duplexSmallPicker = (CustomNumberPicker)this.findViewById(R.id.pckDuplexS);
    mptLargeLabel = (TextView) this.findViewById(R.id.txtMPTL);
    cassetteLargeLabel = (TextView) this.findViewById(R.id.txtCassetteL);
    duplexLargeLabel = (TextView) this.findViewById(R.id.txtDuplexL);
    mptSmallLabel = (TextView) this.findViewById(R.id.txtMPTS);
    cassetteSmallLabel = (TextView) this.findViewById(R.id.txtCassetteS);
    duplexSmallLabel = (TextView) this.findViewById(R.id.txtDuplexS);

    loadValues();

  }

  /**
   * Initialize the contents of the Activity's standard options menu.
   * 
   * @param menu The options menu in which you place your items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_reset_only, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Reset asks for confirmation first. The Up button goes through finish, so pending edits are
    // saved and the result is set.
    switch (item.getItemId()) {
      case R.id.reset:
        showResetConfirm();
        return true;
    }

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Edits are pushed to the shared template whenever the screen leaves the foreground, not only
    // on finish, so the template reflects them even if the screen is paused without finishing.
    // The saved values then become the baselines, so a later revert is still seen as a change.
    if (hasChanges()) {
      saveChanges();
      mptLargeOriginal = mptLargeValue;
      mptSmallOriginal = mptSmallValue;
      cassetteLargeOriginal = cassetteLargeValue;
      cassetteSmallOriginal = cassetteSmallValue;
      duplexLargeOriginal = duplexLargeValue;
      duplexSmallOriginal = duplexSmallValue;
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
    // Saving and setting the result happen only when permissions are granted and the pickers are
    // bound, so a screen closed from onCreate returns no result.
    if(allRequiredPermissionsGranted() && mptLargePicker != null) {
      if (hasChanges()) {
        saveChanges();
      }

      Intent intent = new Intent();
      intent.putExtra("IS_DIRTY", dirty);
      // When the screen is hosted inside a parent activity, the result has to be set on the parent
      // to reach the caller.
      if (getParent() == null) {
        setResult(RESULT_OK, intent);
      } else {
        getParent().setResult(RESULT_OK, intent);
      }
    }

    super.finish();
  }

  /**
   * The confirmation dialog is posted through runOnUiThread. Only the confirm button has a
   * listener, and it reloads the original values.
   */
  private void showResetConfirm() {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        Dialog.questionMe(
            LSUOutTopBW.this,
            R.string.MM_CONFIRM_RESET,
            R.string.MM_BUTTON_RESET,
            R.string.STATUS_CANCEL_BUTTON,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                // Pointing modes at the original values makes loadValues treat this load as
                // preloaded. The pickers then show the originals while the baselines stay at the
                // first-loaded or last saved values, so hasChanges reports a change wherever the two
                // differ.
                modes = MModeListScreen.originalModes;
                loadValues();
              }
            },
            null);
      }
    };

    runOnUiThread(r);
  }

  private void loadValues() {
    Boolean modesPreloaded = false;
    int requestIDsSize;


    // Only IDs from MModeListScreen.listOfRequestIDs are walked. IDs that match none of the six
    // settings leave ctl and sb null, which showPair ignores.
    requestIds = MModeListScreen.listOfRequestIDs;

    if (modes == null) {
      modes = MModeListScreen.modesToDisplay;
    } else {
      modesPreloaded = true;
    }

    requestIDsSize = requestIds.size();

    for (int i=0; i < requestIDsSize; i++) {
      String requestID = requestIds.get(i);
      MaintenanceRequest mreq = modes.get(requestID);

      // A request missing from modes leaves its pair untouched, so this method never shows it, and
      // hasChanges skips it while it stays hidden.
      if (mreq == null) {
        continue;
      }

      //Get Parameter Info
      ParameterInfo param = mreq.getFirstParameter();

      // Limits and step are in device units. Only a decimal point of 1 is handled below, meaning
      // the stored integer counts tenths.
      float minValue = param.getMinimumValue();
      float maxValue = param.getMaximumValue();
      int numType = param.getDecimalPoint();
      float incPoint = param.getStepChange();

      int value = 0;
      // A non-numeric stored value falls back to the parameter minimum and is logged; parseInt
      // also throws this exception for null. On first load that minimum becomes the baseline.
      try {
        value = Integer.parseInt(mreq.getFirstValue());
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
        value = (int)minValue;
        AccessLogger.getInstance().logDevice("U034 LSUOutTopBW: detected invalid value ("+mreq.getFirstValue()+") "+mreq.getRequestId(),"ERROR: ");
      }
      float fvalue = value;
      // Example: with decimal point 1, a stored 25 and range -50..50 with step 1 become a
      // displayed 2.5 in -5.0..5.0 stepping 0.1. hasChanges multiplies by 10 to get back to 25.
      if (numType == 1) {
        minValue = minValue / 10F;
        maxValue = maxValue / 10F;
        incPoint = incPoint / 10F;
        fvalue = fvalue / 10F;
      }

      TextView ctl = null;
      CustomNumberPicker sb = null;
      //Setup Requested Bar Values
      if (requestID.equals("SETTING_LSU_OUT_TOP_BW_MPT_L")) {
        ctl = mptLargeLabel;
        sb = mptLargePicker;
        mptLargePicker.setNumType(numType);
        mptLargePicker.setThreshold(minValue, maxValue);
        mptLargePicker.setValue(fvalue);
        mptLargePicker.setIncrement(incPoint);
        // Baselines are captured only on the first load, so a reset does not move them.
        if (!modesPreloaded) {
          mptLargeOriginal = value;
        }
      } else if (requestID.equals("SETTING_LSU_OUT_TOP_BW_MPT_S")) {
        ctl = mptSmallLabel;
        sb = mptSmallPicker;
        mptSmallPicker.setNumType(numType);
        mptSmallPicker.setThreshold(minValue, maxValue);
        mptSmallPicker.setValue(fvalue);
        mptSmallPicker.setIncrement(incPoint);
        if (!modesPreloaded) {
          mptSmallOriginal = value;
        }
      } else if (requestID.equals("SETTING_LSU_OUT_TOP_BW_CASSETTE_L")) {
        ctl = cassetteLargeLabel;
        sb = cassetteLargePicker;
        cassetteLargePicker.setNumType(numType);
        cassetteLargePicker.setThreshold(minValue, maxValue);
        cassetteLargePicker.setValue(fvalue);
        cassetteLargePicker.setIncrement(incPoint);
        if (!modesPreloaded) {
          cassetteLargeOriginal = value;
        }
      } else if (requestID.equals("SETTING_LSU_OUT_TOP_BW_CASSETTE_S")) {
        ctl = cassetteSmallLabel;
        sb = cassetteSmallPicker;
        cassetteSmallPicker.setNumType(numType);
        cassetteSmallPicker.setThreshold(minValue, maxValue);
        cassetteSmallPicker.setValue(fvalue);
        cassetteSmallPicker.setIncrement(incPoint);
        if (!modesPreloaded) {
          cassetteSmallOriginal = value;
        }
      } else if (requestID.equals("SETTING_LSU_OUT_TOP_BW_DUPLEX_L")) {
        ctl = duplexLargeLabel;
        sb = duplexLargePicker;
        duplexLargePicker.setNumType(numType);
        duplexLargePicker.setThreshold(minValue, maxValue);
        duplexLargePicker.setValue(fvalue);
        duplexLargePicker.setIncrement(incPoint);
        if (!modesPreloaded) {
          duplexLargeOriginal = value;
        }
      } else if (requestID.equals("SETTING_LSU_OUT_TOP_BW_DUPLEX_S")) {
        ctl = duplexSmallLabel;
        sb = duplexSmallPicker;
        duplexSmallPicker.setNumType(numType);
        duplexSmallPicker.setThreshold(minValue, maxValue);
        duplexSmallPicker.setValue(fvalue);
        duplexSmallPicker.setIncrement(incPoint);
        if (!modesPreloaded) {
          duplexSmallOriginal = value;
        }
      }
      // Only pairs matched above are made visible, and hasChanges relies on this visibility to
      // decide which pickers to read.
      showPair(ctl, sb);
    }
  }

  private void showPair (TextView name, CustomNumberPicker sb) {
    if (name != null && sb != null) {
      name.setVisibility(View.VISIBLE);
      sb.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns true if any visible picker differs from its baseline. It also refreshes the stored
   * values that saveChanges compares, so it must run before saveChanges.
   */
  private boolean hasChanges () {
    boolean _dirty = false;

    if (mptLargePicker.getVisibility() == View.VISIBLE) {
      // Converts the displayed value back to device units; with decimal point 1, 2.5 becomes 25,
      // rounded to the nearest integer.
      mptLargeValue = Math.round(mptLargePicker.getNumType() == 1 ? (mptLargePicker.getValue() * 10F) : mptLargePicker.getValue());
      if (mptLargeOriginal != mptLargeValue) {
        dirty = true;
        _dirty = true;
      } else {
        // An equal value is resynced to the baseline, so saveChanges treats this setting as
        // unchanged.
        mptLargeValue = mptLargeOriginal;
      }
    }

    if (mptSmallPicker.getVisibility() == View.VISIBLE) {
      mptSmallValue = Math.round(mptSmallPicker.getNumType() == 1 ? (mptSmallPicker.getValue() * 10F) : mptSmallPicker.getValue());
      if (mptSmallOriginal != mptSmallValue) {
        dirty = true;
        _dirty = true;
      } else {
        mptSmallValue = mptSmallOriginal;
      }
    }

    if (cassetteLargePicker.getVisibility() == View.VISIBLE) {
      cassetteLargeValue = Math.round(cassetteLargePicker.getNumType() == 1 ? (cassetteLargePicker.getValue() * 10F) : cassetteLargePicker.getValue());
      if (cassetteLargeOriginal != cassetteLargeValue) {
        dirty = true;
        _dirty = true;
      } else {
        cassetteLargeValue = cassetteLargeOriginal;
      }
    }

    if (cassetteSmallPicker.getVisibility() == View.VISIBLE) {
      cassetteSmallValue = Math.round(cassetteSmallPicker.getNumType() == 1 ? (cassetteSmallPicker.getValue() * 10F) : cassetteSmallPicker.getValue());
      if (cassetteSmallOriginal != cassetteSmallValue) {
        dirty = true;
        _dirty = true;
      } else {
        cassetteSmallValue = cassetteSmallOriginal;
      }
    }
    
    if (duplexLargePicker.getVisibility() == View.VISIBLE) {
      duplexLargeValue = Math.round(duplexLargePicker.getNumType() == 1 ? (duplexLargePicker.getValue() * 10F) : duplexLargePicker.getValue());
      if (duplexLargeOriginal != duplexLargeValue) {
        dirty = true;
        _dirty = true;
      } else {
        duplexLargeValue = duplexLargeOriginal;
      }
    }    
    
    if (duplexSmallPicker.getVisibility() == View.VISIBLE) {
      duplexSmallValue = Math.round(duplexSmallPicker.getNumType() == 1 ? (duplexSmallPicker.getValue() * 10F) : duplexSmallPicker.getValue());
      if (duplexSmallOriginal != duplexSmallValue) {
        dirty = true;
        _dirty = true;
      } else {
        duplexSmallValue = duplexSmallOriginal;
      }
    }
    

    return _dirty;
  }

  /**
   * Writes only the settings whose value differs from the baseline into
   * MModeListScreen.savedTemplate. Nothing is written when there is no template or it has no
   * items.
   */
  private void saveChanges () {
    Map <String, MaintenanceRequest> newMap = new HashMap <String, MaintenanceRequest>();
    MaintenanceRequest2 template = MModeListScreen.savedTemplate;

    if (template == null || template.copyItems().isEmpty()) {
      return;
    }

    // Each changed request is taken from the map returned by copyItems, given its new number, and
    // stored back with putItem.
    newMap = template.copyItems();

    if (mptLargeValue != mptLargeOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_MPT_L");
      mr.setFirstValueNumber(mptLargeValue);
      template.putItem(mr);
    }

    if (mptSmallValue != mptSmallOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_MPT_S");
      mr.setFirstValueNumber(mptSmallValue);
      template.putItem(mr);
    }

    if (cassetteLargeValue != cassetteLargeOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_CASSETTE_L");
      mr.setFirstValueNumber(cassetteLargeValue);
      template.putItem(mr);
    }

    if (cassetteSmallValue != cassetteSmallOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_CASSETTE_S");
      mr.setFirstValue(String.valueOf(cassetteSmallValue));
      template.putItem(mr);
    }

    if (duplexLargeValue != duplexLargeOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_DUPLEX_L");
      mr.setFirstValueNumber(duplexLargeValue);
      template.putItem(mr);
    }

    if (duplexSmallValue != duplexSmallOriginal) {
      MaintenanceRequest mr = newMap.get("SETTING_LSU_OUT_TOP_BW_DUPLEX_S");
      mr.setFirstValueNumber(duplexSmallValue);
      template.putItem(mr);
    }

    // Reassigning the static field keeps MModeListScreen pointing at the updated template.
    MModeListScreen.savedTemplate = template;
  }

}
