/*
 * Shows and edits three per-port fax settings, keyed FAX_REG_G3_TX_EQR, FAX_REG_G3_RX_EQR and
 * FAX_RX_MODEM_LEVEL, on a maintenance-mode screen. reloadModes reads the requests listed by
 * MModeListScreen into a values vector and a draft vector per setting, one slot per port, and
 * fills each setting spinner with display labels from SettingOptions. The port spinner picks which
 * draft slot the three setting spinners show and write. Changing a setting updates its draft and
 * recolours its label when the ports differ. On pause or finish, drafts that differ from the
 * loaded values are written into MModeListScreen.savedTemplate, and IS_DIRTY is returned to the
 * caller.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.AFSpinner;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.util.SettingOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class U650 extends BaseScreen
{
    private ToolbarHelper helper;
    private AFSpinner rxEqrSpinner;
    private AFSpinner txEqrSpinner;
    private AFSpinner modemLevelSpinner;
    private TextView rxEqrText;
    private TextView txEqrText;
    private TextView modemLevelText;
    private TextView portText;
    private AFSpinner portSpinner;
    /**
     * Requests by key. They come from MModeListScreen.modesToDisplay on first load or from
     * originalModes on reset, and are read only inside reloadModes.
     */
    private Map<String, MaintenanceRequest> modes;
    /**
     * Order in which reloadModes visits the requests. Ids other than the three setting keys are
     * skipped.
     */
    private Vector<String> requestIds;
    /**
     * Set to true by hasChanges and never cleared here, so once a change has been seen the result
     * sent by finish keeps reporting it.
     */
    private boolean isDirty = false;
	/**
	 * Each setting keeps two vectors. The values vector holds the port values as loaded and is the
	 * baseline for hasChanges. The draft vector is edited by the spinners and written out by
	 * saveDrafts. Slot 0 is PORT_1 and slot 1 is any other port key.
	 */
	private Vector<String> rxEqrValues = new Vector<String>();
	private Vector<String> rxEqrDraft = new Vector<String>();
	private Vector<String> txEqrValues = new Vector<String>();
	private Vector<String> txEqrDraft = new Vector<String>();
	private Vector<String> modemLevelValues = new Vector<String>();
	private Vector<String> modemLevelDraft = new Vector<String>();
	/**
	 * Each Labels map turns a stored value into display text. Each Keys map comes from labels.inverse()
	 * in onCreate and is looked up with the selected spinner label to get the value stored in the
	 * draft.
	 */
	private BiMap<String, String> rxEqrKeys;
	private BiMap<String, String> rxEqrLabels;
	private BiMap<String, String> txEqrKeys;
	private BiMap<String, String> txEqrLabels;
	private BiMap<String, String> modemLevelKeys;
	private BiMap<String, String> modemLevelLabels;
	/**
	 * Only an exact PORT_1 key maps to slot 0. Every other key in a request's values maps to slot
	 * 1, and saveDrafts writes slot 1 back under portTwoKey.
	 */
	private String portOneKey = "PORT_1";
	private String portTwoKey = "PORT_2";

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.mm_u650);
        setTitle(R.string.MM_U650);

        helper = new ToolbarHelper(this);
        helper.setupToolbar();
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setPermissionManager(this);

        TextView txtU650Desc = (TextView) this.findViewById(R.id.txtU650Desc);
        txtU650Desc.setText(this.getString(R.string.MM_U650_NAME).toUpperCase(Locale.ENGLISH));
        this.txEqrText = (TextView) this.findViewById(R.id.regG3TxEqr);
        this.rxEqrText = (TextView) this.findViewById(R.id.regG3RxEqr);
        this.modemLevelText = (TextView) this.findViewById(R.id.rxModemLevel);
        this.txEqrSpinner = (AFSpinner) this.findViewById(R.id.spnRegG3TxEqr);
        this.rxEqrSpinner = (AFSpinner) this.findViewById(R.id.spnRegG3RxEqr);
        this.modemLevelSpinner = (AFSpinner) this.findViewById(R.id.spnRxModemLevel);
        this.portText = (TextView) this.findViewById(R.id.txtFaxPort);
        this.portSpinner = (AFSpinner) this.findViewById(R.id.spnFaxPort);

        // Without the permissions or an app context nothing is loaded and the screen closes. When
        // permissions are missing, finish then skips saving and sets no result.
        if (allRequiredPermissionsGranted() && AppState.appContext != null)
        {
		    this.txEqrLabels = HashBiMap.create();
		    this.txEqrLabels = SettingOptions.getInstance(this).getOptions("FAX_REG_G3_TX_EQR");

		    this.rxEqrLabels = HashBiMap.create();
		    this.rxEqrLabels = SettingOptions.getInstance(this).getOptions("FAX_REG_G3_RX_EQR");

		    this.modemLevelLabels = HashBiMap.create();
		    this.modemLevelLabels = SettingOptions.getInstance(this).getOptions("FAX_RX_MODEM_LEVEL");

		    // The Keys maps are derived only after the Labels maps are loaded, because each is
		    // built from its labels.
		    this.txEqrKeys = this.txEqrLabels.inverse();
		    this.rxEqrKeys = this.rxEqrLabels.inverse();
		    this.modemLevelKeys = this.modemLevelLabels.inverse();

		    // A first load, so values and drafts both take the currently displayed request values.
		    reloadModes(false);
        }
        else
        {
            this.finish();
        }
    }

    @Override
    protected void onPause()
    {
    	// Drafts are pushed into the saved template whenever they differ from the last saved values,
    	// so edits are kept even when the screen only leaves the foreground.
    	if (hasChanges())
    	{
    		saveDrafts();
    		this.txEqrValues.removeAllElements();
    		this.txEqrValues.addAll(this.txEqrDraft);
    		this.rxEqrValues.removeAllElements();
    		this.rxEqrValues.addAll(this.rxEqrDraft);
    		this.modemLevelValues.removeAllElements();
    		this.modemLevelValues.addAll(this.modemLevelDraft);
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
        // Calling hasChanges here also sets isDirty before it goes into the result. When the
        // screen is hosted in a parent activity the result goes to the parent, otherwise to this
        // activity.
        if (allRequiredPermissionsGranted())
        {
        	if (hasChanges())
        		saveDrafts();
            Intent intent = new Intent();
            intent.putExtra("IS_DIRTY", this.isDirty);
            if (this.getParent() == null)
                this.setResult(RESULT_OK, intent);
            else
                this.getParent().setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.menu_reset_only, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Reset asks for confirmation before reloading; the home button closes the screen through
        // finish, so drafts are saved the same way as on back.
        switch (item.getItemId()) {
            case R.id.reset:
                this.refreshDeviceStatus();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void refreshDeviceStatus()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Confirming reloads from the original modes. The cancel button gets a null
                // listener, so it only dismisses the dialog.
                Dialog.questionMe(U650.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        reloadModes(true);
                    }
                }, null);
            }
        });
    }

	/**
	 * With more than one port, the port spinner is shown and its listener is attached before the
	 * selection is set, so port changes go through portTypeListener to syncSpinners. With one port
	 * the plain port label is shown and slot 0 is synced directly.
	 */
	private void updatePortVisibility(int numberOfPorts)
	{
		if (numberOfPorts > 1)
		{
			this.portSpinner.setOnItemSelectedListener(this.portTypeListener);
			this.portSpinner.setVisibility(View.VISIBLE);
			this.portText.setVisibility(View.GONE);
			this.portSpinner.setSelection(0);
			this.syncSpinners(0);
		}
		else
		{
			this.portSpinner.setVisibility(View.GONE);
			this.portText.setVisibility(View.VISIBLE);
			this.syncSpinners(0);
		}
	}

    /**
     * With refresh false, values and drafts both take modesToDisplay. With refresh true, the
     * drafts take originalModes and the values vectors are then restored from copies taken
     * beforehand, so hasChanges compares the reset drafts with what was loaded before. A reset
     * thus counts as a change whenever the originals differ from the earlier values.
     */
    private void reloadModes(boolean refresh)
    {
    	int numberOfPorts = 0;
    	// The copies are taken before the values vectors are cleared below, since the loop refills
    	// those vectors from the reloaded requests.
    	Vector<String> photoCopyRxEqrValues = new Vector<String>();
    	Vector<String> photoCopyTxEqrValues = new Vector<String>();
    	Vector<String> photoCopyModemLevelValues = new Vector<String>();

        this.requestIds = MModeListScreen.listOfRequestIDs;
        if (refresh)
        {
        	this.modes = MModeListScreen.originalModes;
        	photoCopyRxEqrValues.addAll(rxEqrValues);
        	photoCopyTxEqrValues.addAll(txEqrValues);
        	photoCopyModemLevelValues.addAll(modemLevelValues);
        }
        else
        	this.modes = MModeListScreen.modesToDisplay;

		// The vectors are cleared because the port parameter appends slots; without this, each
		// reload would add more slots.
		this.txEqrValues.removeAllElements();
		this.rxEqrValues.removeAllElements();
		this.modemLevelValues.removeAllElements();

        for (int i = 0; i < requestIds.size(); i++)
        {
            String currentKey = requestIds.get(i);
            MaintenanceRequest currentRequest = modes.get(currentKey);

    		if (currentKey.equals("FAX_REG_G3_TX_EQR"))
    		{
    			for (ParameterInfo param : currentRequest.getParameters())
    			{
					if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE"))
					{
						Vector<String> portValidMembers = param.getValidEnumMembers();

						// numberOfPorts is set by the first port parameter found and reused by the
						// later settings. For example, a port enum with 3 members gives 2 slots.
						if (numberOfPorts == 0)
							numberOfPorts = portValidMembers.size() - 1;

						// Slots are padded with empty strings because setElementAt below throws
						// unless the index is below the vector size. The parameter loop ends
						// before the values loop, so the padding is always in place first.
						for (int j = 0; j < numberOfPorts; j++)
							this.txEqrValues.addElement("");
					}
					else if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_G3_EQUALIZER_TYPE"))
					{
						Vector<String> validEnumMembers = param.getValidEnumMembers();
						Vector<String> valueConverts = new Vector<String>();

						// Adapter positions follow the order of validEnumMembers, and each entry
						// is the member's label rather than the member itself.
						for (String value : validEnumMembers)
							valueConverts.add(this.txEqrLabels.get(value));

						@SuppressWarnings({ "unchecked", "rawtypes" })
						ArrayAdapter<Vector> arrayAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, valueConverts);
						this.txEqrSpinner.setAdapter(arrayAdapter);
						// The listener is attached only after the adapter is set, since it reads
						// the spinner's selected item.
						this.txEqrSpinner.setOnItemSelectedListener(this.txEqrListener);
					}
    			}

    			@SuppressWarnings("unchecked")
    			Set<Entry<String, String>> values = (Set<Entry<String, String>>) currentRequest.getValues().entrySet();
    			for (Entry<String, String> value : values)
    			{
    				// Example: values {PORT_1=a, PORT_2=b} fill the vector as [a, b].
    				int index = value.getKey().equals(this.portOneKey) ? 0 : 1;

    				this.txEqrValues.setElementAt(value.getValue(), index);
    			}

    			// The draft starts as a copy of the values, so hasChanges reports nothing until a
    			// spinner writes a different value.
    			this.txEqrDraft.removeAllElements();
    			this.txEqrDraft.addAll(this.txEqrValues);
    		}
    		else if (currentKey.equals("FAX_REG_G3_RX_EQR"))
    		{
    			// Same steps as the transmit block, using rxEqrLabels, rxEqrSpinner and
    			// rxEqrListener.
    			for (ParameterInfo param : currentRequest.getParameters())
    			{
   					if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE"))
					{
						Vector<String> portValidMembers = param.getValidEnumMembers();

						if (numberOfPorts == 0)
							numberOfPorts = portValidMembers.size() - 1;

						for (int j = 0; j < numberOfPorts; j++)
							this.rxEqrValues.addElement("");
					}
   					else if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_G3_EQUALIZER_TYPE"))
					{
						Vector<String> validEnumMembers = param.getValidEnumMembers();
						Vector<String> valueConverts = new Vector<String>();

						for (String value : validEnumMembers)
							valueConverts.add(this.rxEqrLabels.get(value));

						@SuppressWarnings({ "unchecked", "rawtypes" })
						ArrayAdapter<Vector> arrayAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, valueConverts);
						this.rxEqrSpinner.setAdapter(arrayAdapter);
						this.rxEqrSpinner.setOnItemSelectedListener(this.rxEqrListener);
					}
    			}

    			@SuppressWarnings("unchecked")
    			Set<Entry<String, String>> values = (Set<Entry<String, String>>) currentRequest.getValues().entrySet();
    			for (Entry<String, String> value : values)
    			{
    				int index = value.getKey().equals(this.portOneKey) ? 0 : 1;

    				this.rxEqrValues.setElementAt(value.getValue(), index);
    			}

    			this.rxEqrDraft.removeAllElements();
    			this.rxEqrDraft.addAll(this.rxEqrValues);
    		}
    		else if (currentKey.equals("FAX_RX_MODEM_LEVEL"))
    		{
    			// Same steps again, except that the option list comes from the
    			// ENUM_FAX_MODEM_DETECT_LEVEL_TYPE parameter.
    			for (ParameterInfo param : currentRequest.getParameters())
    			{
					if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE"))
					{
						Vector<String> portValidMembers = param.getValidEnumMembers();

						if (numberOfPorts == 0)
							numberOfPorts = portValidMembers.size() - 1;

						for (int j = 0; j < numberOfPorts; j++)
	    					this.modemLevelValues.addElement("");
					}
					else if (param.getParameterType().equalsIgnoreCase("ENUM_FAX_MODEM_DETECT_LEVEL_TYPE"))
					{
						Vector<String> validEnumMembers = param.getValidEnumMembers();
						Vector<String> valueConverts = new Vector<String>();

						for (String value : validEnumMembers)
							valueConverts.add(this.modemLevelLabels.get(value));

						@SuppressWarnings({ "unchecked", "rawtypes" })
						ArrayAdapter<Vector> arrayAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, valueConverts);
						this.modemLevelSpinner.setAdapter(arrayAdapter);
						this.modemLevelSpinner.setOnItemSelectedListener(this.modemLevelListener);
					}
    			}

    			@SuppressWarnings("unchecked")
    			Set<Entry<String, String>> values = (Set<Entry<String, String>>) currentRequest.getValues().entrySet();
    			for (Entry<String, String> value : values)
    			{
    				int index = (value.getKey().equals(this.portOneKey)) ? 0 : 1;

    				this.modemLevelValues.setElementAt(value.getValue(), index);
    			}

    			this.modemLevelDraft.removeAllElements();
    			this.modemLevelDraft.addAll(this.modemLevelValues);
    		}
        }

    	// On reset only the drafts take the original values; the previous values are kept for change detection
    	if (refresh)
    	{
    		this.txEqrValues.removeAllElements();
    		this.rxEqrValues.removeAllElements();
    		this.modemLevelValues.removeAllElements();

    		this.txEqrValues.addAll(photoCopyTxEqrValues);
    		this.rxEqrValues.addAll(photoCopyRxEqrValues);
    		this.modemLevelValues.addAll(photoCopyModemLevelValues);
    	}

        // This runs after all three spinners have adapters, because syncSpinners reads each
        // adapter.
        this.updatePortVisibility(numberOfPorts);
   }

	/**
	 * mode is a port spinner position. Positions 0 and 2 show slot 0, because position 2 writes
	 * the same value to both slots in the listeners. Position 1 shows slot 1, and any other value
	 * leaves the spinners unchanged. Each draft value is turned into its label, and the label into
	 * an adapter position with getPosition.
	 */
	private void syncSpinners(int mode)
	{
		switch (mode)
		{
			case 0:
			case 2:
				this.txEqrSpinner.setSelection(((ArrayAdapter<String>) this.txEqrSpinner.getAdapter()).getPosition(this.txEqrLabels.get((this.txEqrDraft.elementAt(0)))));
				this.rxEqrSpinner.setSelection(((ArrayAdapter<String>) this.rxEqrSpinner.getAdapter()).getPosition(this.rxEqrLabels.get((this.rxEqrDraft.elementAt(0)))));
				this.modemLevelSpinner.setSelection(((ArrayAdapter<String>) this.modemLevelSpinner.getAdapter()).getPosition(this.modemLevelLabels.get((this.modemLevelDraft.elementAt(0)))));
				break;
			case 1:
				this.txEqrSpinner.setSelection(((ArrayAdapter<String>) this.txEqrSpinner.getAdapter()).getPosition(this.txEqrLabels.get((this.txEqrDraft.elementAt(1)))));
				this.rxEqrSpinner.setSelection(((ArrayAdapter<String>) this.rxEqrSpinner.getAdapter()).getPosition(this.rxEqrLabels.get((this.rxEqrDraft.elementAt(1)))));
				this.modemLevelSpinner.setSelection(((ArrayAdapter<String>) this.modemLevelSpinner.getAdapter()).getPosition(this.modemLevelLabels.get((this.modemLevelDraft.elementAt(1)))));
				break;
			default:
				break;
		}
	}

	/**
	 * Switching ports refreshes all three setting spinners from that port's draft slot.
	 */
	AdapterView.OnItemSelectedListener portTypeListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			syncSpinners(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * The selected label is turned back into its stored value and written to the current port's
	 * draft slot. Example: with port position 1 selected and the label mapping to v, draft [a, b]
	 * becomes [a, v]; position 2 would make it [v, v].
	 */
	AdapterView.OnItemSelectedListener txEqrListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String selectedOption = txEqrKeys.get(txEqrSpinner.getSelectedItem().toString());

			switch (portSpinner.getSelectedItemPosition())
			{
				case 0:
					txEqrDraft.setElementAt(selectedOption, 0);
					break;
				case 1:
					txEqrDraft.setElementAt(selectedOption, 1);
					break;
				case 2:
					txEqrDraft.setElementAt(selectedOption, 0);
					txEqrDraft.setElementAt(selectedOption, 1);
					break;
			}

			// The label is recoloured after every write so it reflects whether the two ports now
			// differ.
			highlightDifference(txEqrDraft, txEqrText);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * Same as txEqrListener, working on rxEqrDraft and rxEqrText.
	 */
	AdapterView.OnItemSelectedListener rxEqrListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String selectedOption = rxEqrKeys.get(rxEqrSpinner.getSelectedItem().toString());

			switch (portSpinner.getSelectedItemPosition())
			{
				case 0:
					rxEqrDraft.setElementAt(selectedOption, 0);
					break;
				case 1:
					rxEqrDraft.setElementAt(selectedOption, 1);
					break;
				case 2:
					rxEqrDraft.setElementAt(selectedOption, 0);
					rxEqrDraft.setElementAt(selectedOption, 1);
					break;
			}

			highlightDifference(rxEqrDraft, rxEqrText);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * Same as txEqrListener, working on modemLevelDraft and modemLevelText.
	 */
	AdapterView.OnItemSelectedListener modemLevelListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String selectedOption = modemLevelKeys.get(modemLevelSpinner.getSelectedItem().toString());

			switch (portSpinner.getSelectedItemPosition())
			{
				case 0:
					modemLevelDraft.setElementAt(selectedOption, 0);
					break;
				case 1:
					modemLevelDraft.setElementAt(selectedOption, 1);
					break;
				case 2:
					modemLevelDraft.setElementAt(selectedOption, 0);
					modemLevelDraft.setElementAt(selectedOption, 1);
					break;
			}

			highlightDifference(modemLevelDraft, modemLevelText);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	/**
	 * Only drafts with two slots are compared, so with one port the colour never changes. For
	 * example, [a, b] gets the different_values colour, while [a, a] falls back to portText's
	 * default colour.
	 */
	private void highlightDifference(Vector<String> draft, TextView label)
	{
		if (draft.size() > 1)
		{
			if (!draft.elementAt(0).equals(draft.elementAt(1)))
				label.setTextColor(this.getResources().getColor(R.color.different_values));
			else
				label.setTextColor(this.portText.getTextColors().getDefaultColor());
		}
	}

	/**
	 * Vector.equals compares the vectors element by element. Checking stops at the first changed
	 * setting, and any difference also sets isDirty.
	 */
	private boolean hasChanges()
	{
		if (!txEqrValues.equals(txEqrDraft))
		{
			this.isDirty = true;
			return true;
		}
		else if (!rxEqrValues.equals(rxEqrDraft))
		{
			this.isDirty = true;
			return true;
		}
		else if (!modemLevelValues.equals(modemLevelDraft))
		{
			this.isDirty = true;
			return true;
		}

		return false;
	}

	/**
	 * Writes each draft into the matching request of MModeListScreen.savedTemplate and hands the
	 * request back through updateRequest. Only keys already present in a request's values are
	 * visited: PORT_1 gets slot 0, and any other key is written as PORT_2 with slot 1. Example:
	 * draft [a, v] on a request holding PORT_1 and PORT_2 sets PORT_1=a and PORT_2=v.
	 */
	private void saveDrafts()
	{
		Map<String, MaintenanceRequest> values = new HashMap<String, MaintenanceRequest>();

		// The template's own request map is used, so the requests taken from it are the ones that
		// get updated.
		values = MModeListScreen.savedTemplate.copyItems();
		MaintenanceRequest txEqrRequest = values.get("FAX_REG_G3_TX_EQR");
		@SuppressWarnings("unchecked")
		Set<Entry<String, String>> txEqrSet = (Set<Entry<String, String>>) txEqrRequest.getValues().entrySet();
		for (Entry<String, String> entry : txEqrSet)
		{
			int index = (entry.getKey().equals(this.portOneKey)) ? 0 : 1;
			String key = (index == 0) ? this.portOneKey : this.portTwoKey;

			txEqrRequest.putValue(key, this.txEqrDraft.get(index));
		}
		MModeListScreen.savedTemplate.putItem(txEqrRequest);

		MaintenanceRequest rxEqrRequest = values.get("FAX_REG_G3_RX_EQR");
		@SuppressWarnings("unchecked")
		Set<Entry<String, String>> rxEqrSet = (Set<Entry<String, String>>) rxEqrRequest.getValues().entrySet();
		for (Entry<String, String> entry : rxEqrSet)
		{
			int index = (entry.getKey().equals(this.portOneKey)) ? 0 : 1;
			String key = (index == 0) ? this.portOneKey : this.portTwoKey;

			rxEqrRequest.putValue(key, this.rxEqrDraft.get(index));
		}
		MModeListScreen.savedTemplate.putItem(rxEqrRequest);

		MaintenanceRequest modemLevelRequest = values.get("FAX_RX_MODEM_LEVEL");
		@SuppressWarnings("unchecked")
		Set<Entry<String, String>> modemLevelSet = (Set<Entry<String, String>>) modemLevelRequest.getValues().entrySet();
		for (Entry<String, String> entry : modemLevelSet)
		{
			int index = (entry.getKey().equals(this.portOneKey)) ? 0 : 1;
			String key = (index == 0) ? this.portOneKey : this.portTwoKey;

			modemLevelRequest.putValue(key, this.modemLevelDraft.get(index));
		}
		MModeListScreen.savedTemplate.putItem(modemLevelRequest);
	}
}
