/*
 * Edits two fax maintenance settings held in MModeListScreen's static state: an integer value kept
 * per fax port and a single redial count. loadModes copies the current (or, on reset, the
 * original) requests into two pickers and into parallel vectors of original and current values.
 * The picker and spinner listeners then change only the current values. hasChanges compares the
 * two sets, and saveModes writes the current ones into MModeListScreen.savedTemplate on pause and
 * on finish. The caller receives an IS_DIRTY flag telling whether any change was ever detected.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.AFSpinner;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U625 extends BaseScreen
{
    /**
     * Set by hasChanges as soon as a difference is found and never cleared, so it records whether
     * this screen saw any change during its lifetime.
     */
    private boolean isDirty = false;

    private ToolbarHelper screenHelper;
    private CustomNumberPicker valuePicker;
    private CustomNumberPicker redialTimesPicker;
    private TextView faxPortText;
    private TextView redialIntervalText;
    private AFSpinner faxPortSpinner;

    /**
     * Replaced in loadModes by either the displayed or the original mode map, keyed by request ID.
     */
    private Map<String, MaintenanceRequest> modes = Collections.emptyMap();

    private Vector<String> requestIds;

    /**
     * Keys of the request's value map; any key other than port1Key is treated as index 1 (port 2).
     */
    private String port1Key = "PORT_1";
    private String port2Key = "PORT_2";

    /**
     * Held in raw stored units; originalRedialTimes is the loaded (or last saved) value that
     * hasChanges compares it with.
     */
    private int redialTimes;
    private int originalRedialTimes;

    /**
     * Index 0 is port 1 and index 1 is port 2, in raw units: with numType 1 they hold tenths, so
     * 25 is shown as 2.5.
     */
    private Vector<Integer> originalPortValues = new Vector<Integer>();
    private Vector<Integer> portValues = new Vector<Integer>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u625);

        setTitle(R.string.MM_U625);
        screenHelper = new ToolbarHelper(this);
        screenHelper.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setPermissionManager(this);

        TextView txtU625Name = findViewById(R.id.txtU625Desc);
        txtU625Name.setText(this.getString(R.string.MM_U625_NAME).toUpperCase(Locale.ENGLISH));

        redialIntervalText = findViewById(R.id.txtRedialInterval);
        valuePicker = findViewById(R.id.pckValue);

        redialTimesPicker = findViewById(R.id.pckRedialTimes);

        faxPortText = findViewById(R.id.txtFaxPort);
        faxPortSpinner = findViewById(R.id.spnFaxPort);

        // Both pickers share one listener, which tells them apart by identity.
        valuePicker.setOnValueChangeListener(valueChangeListener);

        redialTimesPicker.setOnValueChangeListener(valueChangeListener);

        // Loading reads MModeListScreen's static fields. Without permissions or an app context the
        // screen closes at once, and finish then skips both the save and the result.
        if(allRequiredPermissionsGranted() && AppState.appContext != null)
            loadModes(false);
        else
            finish();
    }

    @Override
    protected void onPause()
    {
        // Saving here as well as in finish keeps savedTemplate current even when the activity is
        // left without being finished.
        if(hasChanges())
        {
            saveModes();
            originalPortValues.removeAllElements();
            originalPortValues.addAll(portValues);
            originalRedialTimes = redialTimes;
        }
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
        // Same permission condition under which loadModes ran, so the vectors that saveModes reads
        // have been filled.
        if(allRequiredPermissionsGranted())
        {
            if(hasChanges())
            {
                saveModes();
            }
            Intent i = new Intent();
            // Read after hasChanges, so a change found by that call is included in the flag.
            i.putExtra("IS_DIRTY", isDirty);
            // When this activity is embedded in a parent activity, the result is set on the parent
            // instead.
            if (getParent() == null)
            {
                setResult(Activity.RESULT_OK, i);
            }
            else
            {
                getParent().setResult(Activity.RESULT_OK, i);
            }
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_reset_only, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.reset:
                // Reset only asks for confirmation here; values are reloaded later, only from the
                // positive button of the dialog.
                refreshDeviceStatus();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshDeviceStatus() {
        // Posted to the UI thread so the dialog is shown there whichever thread calls this.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Dialog.questionMe(U625.this, R.string.MM_CONFIRM_RESET,
                        R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                loadModes(true);
                            }
                        }, null);
            }
        });
    }

    /**
     * With more than one port, the spinner replaces the plain label and its first item is
     * selected, and the selection listener shows that port's value. With zero or one port, the
     * label is shown and port 1's value is put in the picker directly, which needs portValues to
     * hold at least one element.
     */
    private void updatePortVisibility(int ports) {
        if (ports > 1) {
            faxPortSpinner.setOnItemSelectedListener(portSelectedListener);
            faxPortSpinner.setVisibility(View.VISIBLE);
            faxPortText.setVisibility(View.GONE);
            faxPortSpinner.setSelection(0);
            showPortValue(0);
        } else {
            faxPortSpinner.setVisibility(View.GONE);
            faxPortText.setVisibility(View.VISIBLE);
            showPortValue(0);
        }
    }

    /**
     * Acts only when two values exist. If port 1 and port 2 differ, the label gets the
     * different_values color, otherwise faxPortText's default text color. With fewer than two
     * values the label is left as it is.
     */
    private void colorIfDifferent(Vector<Integer> faxTime, TextView txtLabel) {
        if (faxTime.size() > 1) {
            if (!faxTime.elementAt(0).equals(faxTime.elementAt(1))) {
                txtLabel.setTextColor(getResources().getColor(R.color.different_values));
            } else {
                txtLabel.setTextColor(faxPortText.getTextColors().getDefaultColor());
            }
        }
    }

    /**
     * Walks every ID in MModeListScreen.listOfRequestIDs but configures pickers only for
     * FAX_INTERVAL_SET and FAX_TIMES_SET; all other IDs are ignored. isReset selects originalModes
     * instead of modesToDisplay.
     */
    private void loadModes(boolean isReset) {
        Vector<Integer> tmp = new Vector<Integer>();
        int tmpRedialTimes = originalRedialTimes;

        int portCount = 0;

        requestIds = MModeListScreen.listOfRequestIDs;

        if (isReset) {
            modes = MModeListScreen.originalModes;
            // Keeps the originals from the earlier load. After a reset they are restored, so
            // portValues holds the reset values while originalPortValues keeps the earlier ones,
            // and hasChanges then reports the reset as a change to save.
            tmp.addAll(originalPortValues);
        } else {
            modes = MModeListScreen.modesToDisplay;
        }

        // Cleared before refilling so that repeated loads do not append to old contents.
        originalPortValues.removeAllElements();
        portValues.removeAllElements();

        for(int i = 0; i < requestIds.size(); i++) {
            String rid = requestIds.get(i);
            MaintenanceRequest mr = modes.get(rid);

            if (rid.equals("FAX_INTERVAL_SET"))
            {
                float min, max;
                int numType;
                float increment;

                for (ParameterInfo pinfo : mr.getParameters())
                {
                    if (pinfo.getParameterType().equalsIgnoreCase("enum_fax_port_type"))
                    {
                        Vector<String> possibleValues = pinfo.getValidEnumMembers();
                        // Set from the first port-type parameter only, as its possible-value count
                        // minus one. For example, 3 possible values give portCount 2.
                        if (portCount == 0)
                        {
                            portCount = possibleValues.size() - 1;
                        }
                        // Zero placeholders so that setElementAt below has slots to write into;
                        // these must exist before the value parameter is read.
                        for (int j = 0; j < portCount; j++)
                        {
                            originalPortValues.addElement(0);
                        }
                    }
                    else
                    {
                        min = pinfo.getMinimumValue();
                        max = pinfo.getMaximumValue();
                        numType = pinfo.getDecimalPoint();
                        increment = pinfo.getStepChange();

                        //get values
                        Map<String, String> value_map = mr.getValues();
                        for (Map.Entry<String, String> pair : value_map.entrySet())
                        {
                            // For example, {PORT_1:"30", PORT_2:"45"} yields originalPortValues
                            // [30, 45].
                            int idx = pair.getKey().equals(port1Key) ? 0 : 1;
                            int parsedValue;

                            try
                            {
                                parsedValue = Integer.parseInt(pair.getValue());
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                                AccessLogger
                                        .getInstance()
                                        .logDevice(
                                                "U625: detected invalid value (" +
                                                        pair.getValue() + ") " +
                                                        mr.getRequestId(),
                                                "ERROR: ");
                                // An unparsable value is logged and replaced by the parameter
                                // minimum, taken before decimal scaling.
                                parsedValue = (int) min;
                            }

                            originalPortValues.setElementAt(parsedValue, idx);
                        }
                        // The current values start as a copy of the originals, so hasChanges stays
                        // false until a picker edit.
                        portValues.addAll(originalPortValues);

                        //modify for 1 decimal place
                        if (numType == 1)
                        {
                            // Picker limits are shown with one decimal. For example, min 5, max
                            // 100 and increment 5 become 0.5, 10.0 and 0.5, while the stored
                            // values stay in raw units.
                            min = min / 10;
                            max = max / 10;
                            increment = increment / 10;
                        }

                        // The picker's value is not set here; updatePortVisibility sets it after
                        // the loop.
                        valuePicker.setThreshold(min, max);
                        valuePicker.setIncrement(increment);
                        valuePicker.setNumType(numType);
                    }
                }
            }

            else if (rid.equals("FAX_TIMES_SET"))
            {
                float min, max, val;
                int numType;
                float increment;

                for (ParameterInfo pinfo : mr.getParameters())
                {
                    if (pinfo.getParameterType().equalsIgnoreCase("enum_fax_port_type"))
                    {
                        continue;
                    }

                    min = pinfo.getMinimumValue();
                    max = pinfo.getMaximumValue();
                    numType = pinfo.getDecimalPoint();
                    increment = pinfo.getStepChange();

                    try
                    {
                        // This request carries one value rather than one per port.
                        originalRedialTimes = Integer.parseInt(mr.getFirstValue());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        AccessLogger
                                .getInstance()
                                .logDevice(
                                        "U625: detected invalid value (" +
                                                mr.getFirstValue() + ") " +
                                                mr.getRequestId(),
                                        "ERROR: ");
                        // Same fallback to the unscaled minimum as for the port values.
                        originalRedialTimes = (int) min;
                    }

                    // val is only the display copy; redialTimes and originalRedialTimes stay in
                    // raw units.
                    val = originalRedialTimes;

                    redialTimes = originalRedialTimes;

                    //modify for 1 decimal place
                    if (numType == 1)
                    {
                        min = min / 10;
                        max = max / 10;
                        increment = increment / 10;
                        val = val / 10;
                    }

                    redialTimesPicker.setThreshold(min, max);
                    redialTimesPicker.setValue(val);
                    redialTimesPicker.setIncrement(increment);
                    redialTimesPicker.setNumType(numType);
                }
            }
        }
        // Called after the loop so that portValues is filled before a port value is shown.
        updatePortVisibility(portCount);
        // Puts back the pre-reset originals captured at the start.
        if (isReset) {
            originalPortValues.removeAllElements();
            originalPortValues.addAll(tmp);
            originalRedialTimes = tmpRedialTimes;
        }
    }

    /**
     * Vector.equals requires the same size and equal elements in order. The redial count is
     * checked only when the port values match. Either difference also sets isDirty.
     */
    private boolean hasChanges()
    {
        if (!portValues.equals(originalPortValues))
        {
            isDirty = true;
            return true;
        }
        else if (redialTimes != originalRedialTimes)
        {
            isDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Positions 0 and 2 both show port 1's value and position 1 shows port 2's; any other position
     * leaves the picker unchanged. With numType 1 the raw value is divided by 10, for example 25
     * becomes 2.5.
     */
    private void showPortValue(int portNo) {
        float val;
        switch (portNo) {
            case 0:
            case 2:
                val = valuePicker.getNumType() == 1 ? (float) portValues.elementAt(0) / 10 : portValues.elementAt(0);

                valuePicker.setValue(val);
                break;
            case 1:
                val = valuePicker.getNumType() == 1 ? (float) portValues.elementAt(1) / 10 : portValues.elementAt(1);

                valuePicker.setValue(val);
                break;
        }
    }

    /**
     * Writes into the FAX_INTERVAL_SET and FAX_TIMES_SET requests of savedTemplate. Only port keys
     * already present in the template's value map are rewritten, each from portValues at the
     * mapped index, so portValues needs an element at every such index.
     */
    private void saveModes() {
        Map<String, String> value_map = new HashMap<String, String>();

        Map<String, MaintenanceRequest> tempModes = MModeListScreen.savedTemplate.copyItems();
        MaintenanceRequest mr = tempModes.get("FAX_INTERVAL_SET");
        Map<String, String> m = mr.getValues();

        for (Map.Entry<String, String> pair : m.entrySet())
        {
            int idx = pair.getKey().equals(port1Key) ? 0 : 1;

            mr.putValue(idx == 0 ? port1Key : port2Key, String
                    .valueOf(portValues.get(idx)));
        }

        // Hands the modified request back to the template; the redial request below is handled the
        // same way.
        MModeListScreen.savedTemplate.putItem(mr);

        mr = tempModes.get("FAX_TIMES_SET");
        mr.setFirstValue(String.valueOf(redialTimes));
        MModeListScreen.savedTemplate.putItem(mr);
    }

    /**
     * Converts the picker's displayed value back to raw units, for example 2.5 with numType 1
     * becomes 25, rounded to the nearest integer. Interval edits go to the port selected
     * in the spinner, and position 2 writes both ports.
     */
    CustomNumberPicker.OnValueChangeListener valueChangeListener = new CustomNumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(CustomNumberPicker picker, float oldVal, float newVal)
        {
            int newValue;

            if (picker.equals(valuePicker))
            {
                newValue = Math.round(valuePicker.getNumType() == 1 ? newVal * 10 : newVal);

                switch (faxPortSpinner.getSelectedItemPosition())
                {
                    case 0:
                        portValues.setElementAt(newValue, 0);
                        break;
                    case 1:
                        portValues.setElementAt(newValue, 1);
                        break;
                    case 2:
                        portValues.setElementAt(newValue, 0);
                        portValues.setElementAt(newValue, 1);
                        break;
                }

                // The interval label is recolored after every edit so it shows whether the two
                // ports now differ.
                colorIfDifferent(portValues, redialIntervalText);
            }

            else if (picker.equals(redialTimesPicker))
            {
                // The redial count is not kept per port, so the spinner position is ignored here.
                redialTimes = Math.round(redialTimesPicker.getNumType() == 1 ? newVal * 10 : newVal);
            }

        }
    };

    /**
     * Only changes which stored value the picker displays; switching ports never alters
     * portValues.
     */
    AdapterView.OnItemSelectedListener portSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            showPortValue(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

}
