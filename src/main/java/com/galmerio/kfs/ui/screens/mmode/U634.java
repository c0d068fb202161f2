/*
 * Edits one per-port fax maintenance value, FAX_TCF_CHECK, held in MModeListScreen's static state.
 * loadModes fills a picker and parallel vectors of original and current values from the current or
 * original requests. The picker listener updates the value of the port selected in the spinner,
 * and hasChanges compares the vectors. saveModes writes the current values into
 * MModeListScreen.savedTemplate on pause and on finish, and the caller receives an IS_DIRTY flag.
 * A confirmed reset reloads from MModeListScreen.originalModes.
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
import android.widget.Spinner;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U634 extends BaseScreen
{
    /**
     * Becomes true the first time hasChanges finds a difference and is never reset; it is returned
     * as the IS_DIRTY extra.
     */
    private boolean isDirty = false;

    private ToolbarHelper screenHelper;
    private TextView faxPortText;
    private TextView tcfCheckText;
    private CustomNumberPicker tcfCheckPicker;
    private Spinner faxPortSpinner;

    /**
     * Replaced in loadModes by the displayed or the original mode map, keyed by request ID.
     */
    private Map<String, MaintenanceRequest> modes = Collections.emptyMap();

    private Vector<String> requestIds;

    /**
     * Index 0 is port 1 and index 1 is port 2, in raw units; with numType 1 they hold tenths, so
     * 25 is shown as 2.5.
     */
    private Vector<Integer> originalPortValues = new Vector<>();
    private Vector<Integer> portValues = new Vector<>();

    /**
     * Keys of the request's value map; any other key maps to index 1.
     */
    private String port1Key = "PORT_1";
    private String port2Key = "PORT_2";


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u634);

        setTitle(R.string.MM_U634);
        screenHelper = new ToolbarHelper(this);
        screenHelper.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setPermissionManager(this);

        TextView txtU634Name = findViewById(R.id.txtU634Desc);
        txtU634Name.setText(this.getString(R.string.MM_U634_NAME).toUpperCase(Locale.ENGLISH));

        tcfCheckPicker = findViewById(R.id.pckTcfCheck);

        faxPortText = findViewById(R.id.txtFaxPort);
        tcfCheckText = findViewById(R.id.txtTcfCheck);

        faxPortSpinner = findViewById(R.id.spnFaxPort);
        // Both port views stay hidden until loadModes knows the port count and
        // updatePortVisibility shows one of them.
        faxPortText.setVisibility(View.GONE);
        faxPortSpinner.setVisibility(View.GONE);

        tcfCheckPicker.setOnValueChangeListener(valueChangeListener);

        // Without permissions or an app context the screen closes at once, and finish then skips
        // saving and setting a result.
        if(allRequiredPermissionsGranted() && AppState.appContext != null)
            loadModes(false);
        else
            finish();
    }


    @Override
    protected void onPause()
    {
        // Saving on pause keeps savedTemplate current even if the activity is left without being
        // finished.
        if(hasChanges())
        {
            saveModes();
            originalPortValues.removeAllElements();
            originalPortValues.addAll(portValues);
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
        // Same condition under which loadModes ran, so the vectors read by saveModes are filled.
        if(allRequiredPermissionsGranted())
        {
            if(hasChanges())
            {
                saveModes();
            }
            Intent i = new Intent();
            // Read after hasChanges, so a change found by that call is reflected in the flag.
            i.putExtra("IS_DIRTY", isDirty);
            if (getParent() == null)
            {
                setResult(Activity.RESULT_OK, i);
            }
            else
            {
                // When embedded in a parent activity, the result goes to the parent.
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
                // Opens a confirmation dialog; values reload only when its positive button is
                // pressed.
                refreshDeviceStatus();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshDeviceStatus() {
        // Posted to the UI thread so the dialog is shown there whatever thread calls this.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Dialog.questionMe(U634.this, R.string.MM_CONFIRM_RESET,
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
     * With more than one port, the spinner is shown with its first item selected and its listener
     * shows that port's value. Otherwise the plain label is shown and port 1's value goes to the
     * picker directly, which needs at least one element in portValues.
     */
    private void updatePortVisibility(int ports) {
        if (ports > 1) {
            faxPortSpinner.setOnItemSelectedListener(portSelectedListener);
            faxPortSpinner.setVisibility(View.VISIBLE);
            faxPortSpinner.setSelection(0);
            showPortValue(0);
            faxPortText.setVisibility(View.GONE);
        } else {
            faxPortSpinner.setVisibility(View.GONE);
            faxPortText.setVisibility(View.VISIBLE);
            showPortValue(0);
        }
    }

    /**
     * Only FAX_TCF_CHECK among the listed request IDs configures anything. isReset chooses
     * MModeListScreen.originalModes over modesToDisplay.
     */
    private void loadModes(boolean isReset) {
        Vector<Integer> tmp = new Vector<>();

        int portCount = 0;

        requestIds = MModeListScreen.listOfRequestIDs;

        if (isReset) {
            modes = MModeListScreen.originalModes;
            // Keeps the earlier originals. After a reset they are restored, so the reset values in
            // portValues differ from originalPortValues, and hasChanges then reports the reset as
            // a change to save.
            tmp.addAll(originalPortValues);
        } else {
            modes = MModeListScreen.modesToDisplay;
        }

        // Cleared so that repeated loads do not append to earlier contents.
        originalPortValues.removeAllElements();
        portValues.removeAllElements();

        for (int i = 0; i < requestIds.size(); i++)
        {
            String rid = requestIds.get(i);
            MaintenanceRequest mr = modes.get(rid);

            if (rid.equals("FAX_TCF_CHECK"))
            {
                float min, max;
                int numType;
                float increment;

                for (ParameterInfo pinfo : mr.getParameters())
                {
                    if (pinfo.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE"))
                    {
                        Vector<String> possibleValues = pinfo.getValidEnumMembers();
                        // Adds one zero placeholder and one port per possible value beyond the
                        // first, for every port-type parameter. For example, 3 possible values
                        // give 2 slots and portCount 2.
                        for (int j = 0; j < possibleValues.size() - 1; j++)
                        {
                            originalPortValues.addElement(0);
                            portCount++;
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
                            // For example, {PORT_1:"4", PORT_2:"6"} yields originalPortValues [4,
                            // 6].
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
                                                "U634: detected invalid value (" +
                                                        mr.getFirstValue() + ") " +
                                                        mr.getRequestId(),
                                                "ERROR: ");
                                // An unparsable entry is logged and replaced by the parameter
                                // minimum, taken before decimal scaling.
                                parsedValue = (int) min;
                            }

                            originalPortValues.setElementAt(parsedValue, idx);
                        }
                        // The current values start as a copy of the originals, so nothing counts
                        // as changed until the picker is edited.
                        portValues.addAll(originalPortValues);

                        //modify for 1 decimal place
                        if (numType == 1)
                        {
                            // For display only: min 5, max 100 and increment 5 become 0.5, 10.0
                            // and 0.5, while the stored values stay raw.
                            min = min / 10;
                            max = max / 10;
                            increment = increment / 10;
                        }

                        // The picker's value is set later, by updatePortVisibility after the loop.
                        tcfCheckPicker.setThreshold(min, max);
                        tcfCheckPicker.setIncrement(increment);
                        tcfCheckPicker.setNumType(numType);

                    }
                }
            }
        }

        // Runs after the loop so that portValues is filled before a value is shown.
        updatePortVisibility(portCount);
        if (isReset) {
            // Restores the pre-reset originals saved in tmp.
            originalPortValues.removeAllElements();
            originalPortValues.addAll(tmp);
        }
    }

    private boolean hasChanges()
    {
        // Vector.equals requires the same size and equal elements in order; a difference also sets
        // isDirty.
        if (!portValues.equals(originalPortValues))
        {
            isDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Positions 0 and 2 show port 1's value and position 1 shows port 2's; other positions leave
     * the picker unchanged. With numType 1 the raw value is divided by 10, for example 25 becomes
     * 2.5.
     */
    private void showPortValue(int portNo) {
        float val;
        switch (portNo) {
            case 0:
            case 2:
                val = tcfCheckPicker.getNumType() == 1 ? (float) portValues.elementAt(0) / 10 : portValues.elementAt(0);

                tcfCheckPicker.setValue(val);
                break;
            case 1:
                val = tcfCheckPicker.getNumType() == 1 ? (float) portValues.elementAt(1) / 10 : portValues.elementAt(1);

                tcfCheckPicker.setValue(val);
                break;
        }
    }

    /**
     * Only port keys already present in the template's FAX_TCF_CHECK value map are rewritten, each
     * from portValues at the mapped index, so portValues needs an element at each such index.
     */
    private void saveModes() {
        Map<String, String> value_map = new HashMap<String, String>();

        Map<String, MaintenanceRequest> tempModes = MModeListScreen.savedTemplate.copyItems();
        MaintenanceRequest mr = tempModes.get("FAX_TCF_CHECK");

        Map<String, String> m = mr.getValues();

        for (Map.Entry<String, String> pair : m.entrySet())
        {
            int idx = pair.getKey().equals(port1Key) ? 0 : 1;

            mr.putValue(idx == 0 ? port1Key : port2Key, String
                    .valueOf(portValues.get(idx)));
        }

        MModeListScreen.savedTemplate.putItem(mr);
    }

    /**
     * Acts only when two values exist: unequal ports color the label with different_values, equal
     * ones restore faxPortText's default text color.
     */
    private void colorIfDifferent(Vector<Integer> lengths, TextView txtLabel) {
        if (lengths.size() > 1) {
            if (!lengths.elementAt(0).equals(lengths.elementAt(1))) {
                txtLabel.setTextColor(getResources().getColor(R.color.different_values));
            } else {
                txtLabel.setTextColor(faxPortText.getTextColors().getDefaultColor());
            }
        }
    }

    /**
     * Converts the displayed value back to raw units, for example 2.5 with numType 1 becomes 25,
     * rounded to the nearest integer. The result is stored for the spinner's selected
     * port, and position 2 writes both ports.
     */
    CustomNumberPicker.OnValueChangeListener valueChangeListener = new CustomNumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(CustomNumberPicker picker, float oldVal, float newVal)
        {
            int newValue;

            if (picker.equals(tcfCheckPicker))
            {
                newValue = Math.round(tcfCheckPicker.getNumType() == 1 ? newVal * 10 : newVal);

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
                // The label is recolored after each edit so it shows whether the two ports now
                // differ.
                colorIfDifferent(portValues, tcfCheckText);
            }

        }
    };

    /**
     * Only switches which stored port value the picker displays; portValues is not changed.
     */
    AdapterView.OnItemSelectedListener portSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            showPortValue(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

}
