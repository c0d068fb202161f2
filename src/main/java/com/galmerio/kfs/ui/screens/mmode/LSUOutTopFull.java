/*
 * Edits four LSU out top offset settings (cassette, MPT, duplex, PF) in maintenance mode, each
 * shown as a number picker with a label. refreshDeviceStatus builds one OffsetPicker per request
 * ID into offsetFields. loadOffsetValues then configures and shows the pickers whose requests
 * exist in the modes map shared on MModeListScreen. When the screen pauses or finishes,
 * hasOffsetChanges reads each picker into its OffsetPicker's currentValue, saveOffsetChanges
 * writes the differing ones into MModeListScreen.savedTemplate, and IS_DIRTY reports whether any
 * change was found.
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

/**
 * Offset Picker for LSU Out Top 
 */
public class LSUOutTopFull extends BaseScreen {

  /**
   * Pairs a picker with its label and holds the setting's baseline and current value in device
   * units. Both start at -1, so an offset whose picker is never shown compares equal and is never
   * saved.
   */
  private class OffsetPicker {
    public int originalValue = -1;
    public int currentValue = -1;
    public boolean saved = false;
    public CustomNumberPicker picker;
    public TextView label;

    public OffsetPicker (int spinner, int label) {
      this.picker = (CustomNumberPicker) findViewById(spinner);
      this.label = (TextView) findViewById(label);
    }

    /**
     * Converts the displayed value back to device units; with decimal point 1, a shown 1.5 returns
     * 15.
     */
    public float readValue() {
      return (picker.getNumType() == 1 ? Math.round(picker.getValue() * 10F) : picker.getValue());
    }
  }

  private ToolbarHelper helper;

  /**
   * Set to true by hasOffsetChanges on any difference and never cleared here; it is returned to
   * the caller as the IS_DIRTY extra.
   */
  private boolean dirty = false;

  /**
   * Null until the first load. A non-null value on a later load marks that load as a reset, which
   * keeps the baselines.
   */
  private Map<String, MaintenanceRequest> modes;

  /**
   * Keyed by request ID and filled once by refreshDeviceStatus. Each entry is handled
   * independently, so the HashMap's iteration order does not affect the result.
   */
  private Map<String, OffsetPicker> offsetFields = new HashMap <String, OffsetPicker>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mm_lsu_out_top_full);
    setTitle(R.string.MM_LSU_OUT_TOP_FULL);
    helper = new ToolbarHelper(this);
    helper.setupToolbar();

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setPermissionManager(this);
    if (allRequiredPermissionsGranted() && AppState.appContext != null) {
      refreshDeviceStatus();
      loadOffsetValues();
    } else {
      finish();
    }

  }

  /**
   * The two arrays are parallel: row i of offsetPickerIds holds the picker and label view IDs for
   * requestIds[i].
   */
  private void refreshDeviceStatus () {
    // Offset Pickers
    int[][] offsetPickerIds = {
      { R.id.pckOffsetCassette, R.id.txtOffsetCassette },
      { R.id.pckOffsetMPT, R.id.txtOffsetMPT },
      { R.id.pckOffsetDuplex, R.id.txtOffsetDuplex },
      { R.id.pckOffsetPF, R.id.txtOffsetPF },
    };
    String[] requestIds = {
      "SETTING_LSU_OUT_TOP_OFFSET_CASSETTE",
      "SETTING_LSU_OUT_TOP_OFFSET_MPT",
      "SETTING_LSU_OUT_TOP_OFFSET_DUPLEX",
      "SETTING_LSU_OUT_TOP_OFFSET_PF"
    };

    // Offsets
    for (int i = 0; i < requestIds.length; i++) {
      int picker = offsetPickerIds[i][0];
      int label = offsetPickerIds[i][1];
      OffsetPicker offset = new OffsetPicker(picker, label);
      offsetFields.put(requestIds[i], offset);
    }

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
    // Edits are written to the shared template whenever the screen leaves the foreground, not only
    // on finish.
    if (hasOffsetChanges()) {
      saveOffsetChanges();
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
    // Saving and setting the result happen only when permissions are granted. The result goes to
    // the parent activity when the screen is embedded in one.
    if(allRequiredPermissionsGranted()) {
      if (hasOffsetChanges()) {
        saveOffsetChanges();
      }

      Intent intent = new Intent();
      intent.putExtra("IS_DIRTY", dirty);
      if (getParent() == null) {
        setResult(RESULT_OK, intent);
      } else {
        getParent().setResult(RESULT_OK, intent);
      }
    }

    super.finish();
  }

  private void showResetConfirm() {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        // Confirming points modes at the originals, so the reload shows the original values while
        // the baselines captured at first load stay in place.
        modes = MModeListScreen.originalModes;
        loadOffsetValues();
      }
    };

    Runnable r = new Runnable() {
      @Override
      public void run() {
        Dialog.questionMe(
            LSUOutTopFull.this,
            R.string.MM_CONFIRM_RESET,
            R.string.MM_BUTTON_RESET,
            R.string.STATUS_CANCEL_BUTTON,
            listener,
            null
        );
      }
    };

    runOnUiThread(r);
  }

  /**
   * On the first call modes is null, so it is taken from MModeListScreen.modesToDisplay and each
   * baseline is set. Later calls come from reset and leave the baselines alone.
   */
  private void loadOffsetValues() {
    Boolean modesPreloaded = false;

    // Check if we have a list of modes preloaded
    if (modes == null) {
      modes = MModeListScreen.modesToDisplay;
    } else {
      modesPreloaded = true;
    }

    // Iterate through Requests to build fields
    for (String reqId : offsetFields.keySet()) {

      // Get Maintenance Request from list
      MaintenanceRequest mreq = modes.get(reqId);

      //If empty move on to next
      if (mreq == null) {
        continue;
      }

      //Get Parameter Info
      ParameterInfo param = mreq.getFirstParameter();

      float minValue = param.getMinimumValue();
      float maxValue = param.getMaximumValue();
      int numType = param.getDecimalPoint();
      float incPoint = param.getStepChange();

      int value = 0;
      // A non-numeric or null value falls back to the parameter minimum and is logged. On first
      // load that minimum also becomes the baseline.
      try {
        value = Integer.parseInt(mreq.getFirstValue());
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
        value = (int)minValue;
        AccessLogger.getInstance().logDevice("U034 LSUOutTopFull: detected invalid value (" + mreq.getFirstValue()+") " + mreq.getRequestId(),"ERROR: ");
      }

      float fvalue = value;
      
      // Decimal point 1 means tenths: a stored 15 with step 1 shows as 1.5 stepping 0.1.
      if (numType == 1) {
        minValue = minValue / 10F;
        maxValue = maxValue / 10F;
        incPoint = incPoint / 10F;
        fvalue = fvalue / 10F;
      }

      OffsetPicker offset = offsetFields.get(reqId);

      if(offset == null) {
        continue;
      }

      if(!modesPreloaded) {
        offset.originalValue = value;
      }

      applyPickerSettings(
          offset,
          numType,
          minValue,
          maxValue,
          incPoint,
          fvalue);

      showPickerAndLabel(offset);
    }
  }

  private void applyPickerSettings (
      OffsetPicker offset,
      int numtype,
      float minValue,
      float maxValue,
      float increment,
      float value
      ) {
    offset.picker.setNumType(numtype);
    offset.picker.setThreshold(minValue, maxValue);
    offset.picker.setIncrement(increment);
    offset.picker.setValue(value);
  }

  private void showPickerAndLabel (OffsetPicker offset) {
    offset.label.setVisibility(View.VISIBLE);
    offset.picker.setVisibility(View.VISIBLE);
  }

  /**
   * Returns true if any offset differs from its baseline or was saved before. It must run
   * before saveOffsetChanges because it fills currentValue.
   */
  private boolean hasOffsetChanges () {
    boolean toReturn = false;

    // For each offset value field
    for (OffsetPicker offset : offsetFields.values()) {

      // If possible obtain from picker
      if (offset.picker.getVisibility() == View.VISIBLE) {
        // A hidden picker keeps its previous currentValue, which is -1 unless it was read before
        // and so matches an unset baseline.
        offset.currentValue = (int) offset.readValue();
      }

      // If changed
      if (offset.originalValue != offset.currentValue) {
        dirty = true;
        toReturn = true;
      // Else keep/reset value
      } else {
        offset.currentValue = offset.originalValue;
        toReturn |= offset.saved;
      }
    }

    return toReturn;
  }

  /**
   * Writes each changed or earlier saved offset as a string into MModeListScreen.savedTemplate.
   * It returns without writing when there is no template or it has no items, and it skips IDs the
   * template lacks.
   */
  private void saveOffsetChanges () {

    MaintenanceRequest2 template = MModeListScreen.savedTemplate;
    if (template == null || template.copyItems().isEmpty()) {
      return;
    }

    Map <String, MaintenanceRequest> newMap = template.copyItems();

    // For each offset value field
    for (String requestId : offsetFields.keySet()) {

      OffsetPicker offset = offsetFields.get(requestId);

      // If changed
      if (offset.currentValue != offset.originalValue || offset.saved) {

        // Obtain Request from map
        MaintenanceRequest request = newMap.get(requestId);

        // Skip it if no such request
        if (request == null) {
          continue;
        }
        
        request.setFirstValue(String.valueOf(offset.currentValue));
        template.putItem(request);
        offset.saved = true;
      }

    }

    MModeListScreen.savedTemplate = template;
  }

}
