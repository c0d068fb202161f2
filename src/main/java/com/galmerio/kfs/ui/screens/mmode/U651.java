/*
 * Edits three per-fax-port settings (FAX_TX_MODEM_LEVEL, FAX_DTMF_LEVEL_CENT, FAX_DTMF_LEVEL_DIFF)
 * held in static state on MModeListScreen. onCreate wires the three pickers and calls loadValues,
 * which reads each request's port values into a baseline vector and a matching edits vector,
 * configures each picker's range, then lets setupPortSelector show port 0. Picker changes are
 * written into the edits vectors at the index chosen by the port spinner. On pause or finish,
 * hasChanges compares edits with baseline, and saveValues copies the edits into
 * MModeListScreen.savedTemplate; finish also returns an IS_DIRTY flag.
 */
package com.galmerio.kfs.ui.screens.mmode;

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

public class U651 extends BaseScreen {
	
	/**
	 * Set to true by hasChanges the first time any edits vector differs from its baseline; nothing
	 * here sets it back to false. It is returned to the caller as the IS_DIRTY extra.
	 */
	private boolean dirty = false;
	private ToolbarHelper modeManager;
	private Vector<String> requestIds;
	/**
	 * Starts as an empty map so it is never null before loadValues replaces it with modesToDisplay
	 * or originalModes.
	 */
	private Map<String, MaintenanceRequest> modes = Collections.emptyMap();
	private TextView faxPortText;
	private AFSpinner faxPortSpinner;
	private CustomNumberPicker modemLevelPicker;
	private CustomNumberPicker dtmfCentPicker;
	private CustomNumberPicker dtmfDiffPicker;
	private TextView modemLevelLabel;
	private TextView dtmfCentLabel;
	private TextView dtmfDiffLabel;
	
	/**
	 * Baseline per-port values as stored integers: index 0 holds PORT_1 and index 1 holds
	 * whichever other port key is present. They are compared against the edits vectors to detect
	 * changes.
	 */
	private Vector<Integer> modemLevelValues = new Vector<Integer>();
	private Vector<Integer> dtmfCentValues = new Vector<Integer>();
	private Vector<Integer> dtmfDiffValues = new Vector<Integer>();
	/**
	 * Working copies changed by the pickers. They are refilled from the baseline on every load and
	 * are the only values saveValues writes out.
	 */
	private Vector<Integer> modemLevelEdits = new Vector<Integer>();
	private Vector<Integer> dtmfCentEdits = new Vector<Integer>();
	private Vector<Integer> dtmfDiffEdits = new Vector<Integer>();
	/**
	 * Any port key that is not equal to port1Key is mapped to index 1 when loading and to port2Key
	 * when saving.
	 */
	private String port1Key = "PORT_1";
	private String port2Key = "PORT_2";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u651);
        setTitle(R.string.MM_U651);
        
        modeManager = new ToolbarHelper(this);
        modeManager.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setPermissionManager(this);
        
        ((TextView)findViewById(R.id.txtU651Desc)).setText(getString(R.string.MM_U651_NAME).toUpperCase(Locale.ENGLISH));
        
        this.modemLevelPicker = ((CustomNumberPicker)findViewById(R.id.pckSglLvlModem));
        this.dtmfCentPicker = ((CustomNumberPicker)findViewById(R.id.pckDtmfLevCent));
        this.dtmfDiffPicker = ((CustomNumberPicker)findViewById(R.id.pckDtmfLevDiff));
        this.modemLevelLabel = ((TextView)findViewById(R.id.sglLvlModem));
        this.dtmfCentLabel = ((TextView)findViewById(R.id.dtmfLevCent));
        this.dtmfDiffLabel = ((TextView)findViewById(R.id.dtmfLevDiff));
        this.faxPortText = ((TextView)findViewById(R.id.txtFaxPort));
        this.faxPortSpinner = ((AFSpinner)findViewById(R.id.spnFaxPort));
        
        // Listeners are attached and values loaded only when permissions are granted and the app
        // context exists; otherwise the screen closes at once, and finish then skips saving
        // because the permission check fails there too.
        if (allRequiredPermissionsGranted() && (AppState.appContext != null)) {
        	modemLevelPicker.setOnValueChangeListener(valueChangeListener);
        	dtmfCentPicker.setOnValueChangeListener(valueChangeListener);
        	dtmfDiffPicker.setOnValueChangeListener(valueChangeListener);
            loadValues(false);
        } else {
            finish();
        }
    }
    
    @Override
    protected void onPause() {
    	// Saves on every pause while edits differ, then takes the saved edits as the new baseline,
    	// so later pauses and finish compare against what was last saved.
    	if(hasChanges()) {
    		saveValues();
    		modemLevelValues.removeAllElements();
    		modemLevelValues.addAll(modemLevelEdits);
    		dtmfCentValues.removeAllElements();
    		dtmfCentValues.addAll(dtmfCentEdits);
    		dtmfDiffValues.removeAllElements();
    		dtmfDiffValues.addAll(dtmfDiffEdits);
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
		// Without permissions no save happens and no result is set, so the caller receives the
		// default result.
		if (allRequiredPermissionsGranted()) {
			if(hasChanges()) {
				saveValues();
			}
			Intent data = new Intent();
	        data.putExtra("IS_DIRTY", dirty);
	        // When the screen is hosted inside a parent activity, the result has to go on the
	        // parent, or the caller would not see IS_DIRTY.
	        if(getParent()==null) {
	        	setResult(RESULT_OK, data);
	        } else {
	        	getParent().setResult(RESULT_OK, data);
	        }
		}
		super.finish();
	}

    //----------------------------------------------------------------------
    // MENU BUTTONS LOGIC
    //----------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reset_only, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The Up button routes through finish, so it saves and reports IS_DIRTY exactly like
            // Back does.
            case android.R.id.home:{
            	finish();
                return true;
            }
            // Reset asks for confirmation first; only the confirm button reloads from the original
            // modes.
            case R.id.reset:{
                refreshDeviceStatus();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
	private void refreshDeviceStatus() {
        // The dialog is built on the UI thread. The cancel button gets no listener, so cancelling
        // leaves the edits untouched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.questionMe(U651.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        loadValues(true);
                    }}, null);
            }});
	}

    
    
    /**
     * Rebuilds the baseline and edits vectors from the shared request map and configures the
     * pickers. With loadFromTemplate, the old baseline is kept, so the reset values count as
     * changes.
     */
    private void loadValues(boolean loadFromTemplate) {
    	Vector<Integer> _modemLevelValues = new Vector<Integer>();
        Vector<Integer> _dtmfCentValues = new Vector<Integer>();
        Vector<Integer> _dtmfDiffValues = new Vector<Integer>();
        int portCount = 0;
        requestIds = MModeListScreen.listOfRequestIDs;
        
        //keep current values and load the original modes
        if(loadFromTemplate) {
        	modes = MModeListScreen.originalModes;
        	_modemLevelValues.addAll(modemLevelValues);
        	_dtmfCentValues.addAll(dtmfCentValues);
        	_dtmfDiffValues.addAll(dtmfDiffValues);
        }
        else {
        	modes = MModeListScreen.modesToDisplay;
        }
        
        modemLevelValues.removeAllElements();
        dtmfCentValues.removeAllElements();
        dtmfDiffValues.removeAllElements();
        
        // Walks every request id in the shared list. Ids other than the three handled here are
        // skipped, but each of these three must be present in modes, or request stays null and
        // getParameters throws.
        for (int i = 0; i < requestIds.size(); i++) {
            String key = requestIds.get(i);
            MaintenanceRequest request = modes.get(key);
            if(key.equals("FAX_TX_MODEM_LEVEL")) {
            	// The enum_fax_port_type parameter must come before the value parameter. The
            	// vectors are only sized in its branch, and setElementAt on an empty vector throws
            	// ArrayIndexOutOfBoundsException.
            	for (ParameterInfo x : request.getParameters()) {
            		//get number of fax ports
            		if (x.getParameterType().equalsIgnoreCase("enum_fax_port_type")) {
            			Vector<String> portNames = x.getValidEnumMembers();
            			// The port count is the enum list size minus one, and only the first
            			// request that sees it sets it. For example, an enum list of 3 entries
            			// gives 2 ports, and the vector becomes [0, 0].
            			if(portCount == 0) portCount = portNames.size() - 1;
            			//initialize per-port values
            			for( int j=0; j < portCount; j++ ) {
            				modemLevelValues.addElement(0);
            			}
            		} else {
	                	float min = x.getMinimumValue();
	                	float max = x.getMaximumValue();
	                	int DpType = x.getDecimalPoint();
	                	float inc = x.getStepChange();
	                	//one iteration per fax port
	              	  	for (Map.Entry<String, String> e : request.getValues().entrySet()) {
	            			// PORT_1 goes to slot 0 and any other key goes to slot 1, so the
	            			// request's port map must only use keys that fit the slots created
	            			// above.
	            			int j = e.getKey().equals(port1Key) ? 0 : 1;
	            			int pos = j;
	            			//parse port value
	            			int value = 0;
	            			try {
	            				value = Integer.parseInt(e.getValue());
	            			} catch (java.lang.NumberFormatException ex) {
	            				ex.printStackTrace();
	            				AccessLogger.getInstance().logDevice("U651: detected invalid value (" + e.getValue() + ") " + request.getRequestId(), "ERROR: ");
	            				// An unparseable port value falls back to the raw minimum,
	            				// truncated to int before any scaling, and the problem is logged
	            				// through AccessLogger.
	            				value = (int) min;
	            			}
	
	            			modemLevelValues.setElementAt(value, pos);		
	                	}
	              	  	// Edits are reset to a copy of the freshly parsed values. Any picker
	              	  	// changes not yet saved are discarded here, and on reset this is what puts
	              	  	// the original values into the edits.
	              	  	modemLevelEdits.removeAllElements();
	              	  	modemLevelEdits.addAll(modemLevelValues);
	              	  	//set max, min, increment, and type on control
	              	  	if(DpType == 1) {
	              	  		min /= 10.0F;
	              	  		max /= 10.0F;
	              	  		inc /= 10.0F;
	              	  	}
	              	  	modemLevelPicker.setThreshold(min, max);
	              	  	modemLevelPicker.setIncrement(inc);
	              	  	modemLevelPicker.setNumType(DpType);
            		}
            	}
            }
            else if(key.equals("FAX_DTMF_LEVEL_CENT")) {
            	for (ParameterInfo x : request.getParameters()) {
            		if (x.getParameterType().equalsIgnoreCase("enum_fax_port_type")) {
            			Vector<String> portNames = x.getValidEnumMembers();
            			if(portCount == 0) portCount = portNames.size() - 1;
            			//initialize per-port values
            			for( int j=0; j < portCount; j++ ) {
            				dtmfCentValues.addElement(0);
            			}
            		} else {
	                	float min = x.getMinimumValue();
	                	float max = x.getMaximumValue();
	                	int DpType = x.getDecimalPoint();
	                	float inc = x.getStepChange();
	                	//one iteration per fax port
	              	  	for (Map.Entry<String, String> e : request.getValues().entrySet()) {
	            			int j = e.getKey().equals(port1Key) ? 0 : 1;
	            			int pos = j;
	            			//parse port value
	            			int value = 0;
	            			try {
	            				value = Integer.parseInt(e.getValue());
	            			} catch (java.lang.NumberFormatException ex) {
	            				ex.printStackTrace();
	            				AccessLogger.getInstance().logDevice("U651: detected invalid value (" + e.getValue() + ") " + request.getRequestId(), "ERROR: ");
	            				value = (int) min;
	            			}
	
	            			dtmfCentValues.setElementAt(value, pos);		
	                	}
	              	  	dtmfCentEdits.removeAllElements();
	              	  	dtmfCentEdits.addAll(dtmfCentValues);
	              	  	//set max, min, increment, and type on control
	              	  	if(DpType == 1) {
	              	  		min /= 10.0F;
	              	  		max /= 10.0F;
	              	  		inc /= 10.0F;
	              	  	}
	              	  	dtmfCentPicker.setThreshold(min, max);
	              	  	dtmfCentPicker.setIncrement(inc);
	              	  	dtmfCentPicker.setNumType(DpType);
            		}
            	}
            }
            else if(key.equals("FAX_DTMF_LEVEL_DIFF")) {
            	for (ParameterInfo x : request.getParameters()) {
            		if (x.getParameterType().equalsIgnoreCase("enum_fax_port_type")) {
            			Vector<String> portNames = x.getValidEnumMembers();
            			if(portCount == 0) portCount = portNames.size() - 1;
            			//initialize per-port values
            			for( int j=0; j < portNames.size() - 1; j++ ) {
            				dtmfDiffValues.addElement(0);
            			}
            		} else {
	                	float min = x.getMinimumValue();
	                	float max = x.getMaximumValue();
	                	int DpType = x.getDecimalPoint();
	                	float inc = x.getStepChange();
	                	//one iteration per fax port
	              	  	for (Map.Entry<String, String> e : request.getValues().entrySet()) {
	            			int j = e.getKey().equals(port1Key) ? 0 : 1;
	            			int pos = j;
	            			//parse port value
	            			int value = 0;
	            			try {
	            				value = Integer.parseInt(e.getValue());
	            			} catch (java.lang.NumberFormatException ex) {
	            				ex.printStackTrace();
	            				AccessLogger.getInstance().logDevice("U651: detected invalid value (" + e.getValue() + ") " + request.getRequestId(), "ERROR: ");
	            				value = (int) min;
	            			}
	
	            			dtmfDiffValues.setElementAt(value, pos);		
	                	}
	              	  	dtmfDiffEdits.removeAllElements();
	              	  	dtmfDiffEdits.addAll(dtmfDiffValues);
	              	  	//set max, min, increment, and type on control
	              	  	if(DpType == 1) {
	              	  		min /= 10.0F;
	              	  		max /= 10.0F;
	              	  		inc /= 10.0F;
	              	  	}
	              	  	dtmfDiffPicker.setThreshold(min, max);
	              	  	dtmfDiffPicker.setIncrement(inc);
	              	  	dtmfDiffPicker.setNumType(DpType);
            		}
            	}
            }
        }
        
        // Runs only after all three requests are parsed, so the edits vectors are filled before
        // any values are shown.
        setupPortSelector(portCount);
        //restore dirty values
        if(loadFromTemplate) {
        	modemLevelValues.removeAllElements();
        	modemLevelValues.addAll(_modemLevelValues); 
        	dtmfCentValues.removeAllElements(); 
        	dtmfCentValues.addAll(_dtmfCentValues); 
        	dtmfDiffValues.removeAllElements();	
        	dtmfDiffValues.addAll(_dtmfDiffValues);
        }
    }
    
    /**
     * Positions 0 and 2 both display slot 0, and position 1 displays slot 1, which must exist. For
     * NumType 1 the stored value is shown divided by ten, so 125 is shown as 12.5.
     */
    private void showPortValues(int position){
        switch(position){
        case 0:
        case 2:
            modemLevelPicker.setValue((modemLevelPicker.getNumType() == 1) ? modemLevelEdits.get(0)/10.0F : modemLevelEdits.get(0));
            dtmfCentPicker.setValue((dtmfCentPicker.getNumType() == 1) ? dtmfCentEdits.get(0)/10.0F : dtmfCentEdits.get(0));
            dtmfDiffPicker.setValue((dtmfDiffPicker.getNumType() == 1) ? dtmfDiffEdits.get(0)/10.0F : dtmfDiffEdits.get(0));
            break;
        case 1:
            modemLevelPicker.setValue((modemLevelPicker.getNumType() == 1) ? modemLevelEdits.get(1)/10.0F : modemLevelEdits.get(1));
            dtmfCentPicker.setValue((dtmfCentPicker.getNumType() == 1) ? dtmfCentEdits.get(1)/10.0F : dtmfCentEdits.get(1));
            dtmfDiffPicker.setValue((dtmfDiffPicker.getNumType() == 1) ? dtmfDiffEdits.get(1)/10.0F : dtmfDiffEdits.get(1));
            break;
        }
    }

  private void setupPortSelector(int portCount) {
  	// With more than one port, the spinner replaces the static text. Values are then shown by
  	// portSelectedListener when the selection is applied, not directly here.
  	if(portCount > 1) {
  		faxPortSpinner.setOnItemSelectedListener(portSelectedListener);
  		faxPortSpinner.setVisibility(View.VISIBLE);
  		faxPortText.setVisibility(View.GONE);
  		faxPortSpinner.setSelection(0);
  	} else {
  		// Single port: the spinner is hidden and slot 0 is displayed immediately.
  		faxPortSpinner.setVisibility(View.GONE);
  		faxPortText.setVisibility(View.VISIBLE);	
  		showPortValues(0);
  	}
  }

  AdapterView.OnItemSelectedListener portSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The spinner position is passed straight to showPortValues, so spinner entries must
			// be ordered as port 1, port 2, then the entry that covers both.
			showPortValues(arg2);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			//Not implemented
		}};
		
		/**
		 * Colours a setting's label when its two port values differ and restores the default text
		 * colour of faxPortText when they match. With fewer than two entries the label is left
		 * unchanged.
		 */
		private void highlightDifference(Vector<Integer> ports, TextView label) {
			if(ports.size() > 1) {
				if(!ports.elementAt(0).equals(ports.elementAt(1))) {
					label.setTextColor(getResources().getColor(R.color.different_values));
				} else {
					label.setTextColor(faxPortText.getTextColors().getDefaultColor());
				}
			}
		}
		
		
		/**
		 * Vector.equals compares element by element in order. Besides returning the result, this
		 * sets dirty as a side effect once any of the three settings differs.
		 */
		private boolean hasChanges() {
			if(	!(modemLevelEdits.equals(modemLevelValues)) ) dirty = true;
			else if( !(dtmfCentEdits.equals(dtmfCentValues))) dirty = true;
			else if( !(dtmfDiffEdits.equals(dtmfDiffValues))) dirty = true;
			else return false;
			return true;
		}
		
		CustomNumberPicker.OnValueChangeListener valueChangeListener = new CustomNumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(CustomNumberPicker picker, float oldValue, float newValue) {
				int value = 0;
				// Converts the displayed float back to the stored integer: 12.5 with NumType 1
				// becomes 125, rounded to the nearest integer.
				value = Math.round((picker.getNumType() == 1) ? newValue*10.0F : newValue);
				if(picker.equals(modemLevelPicker)) {
					// Spinner position 0 or 1 edits that port only. Position 2 writes the same
					// value to both slots, so both ports end up equal and the label highlight
					// clears.
					switch(faxPortSpinner.getSelectedItemPosition()) {
					case 0:
						modemLevelEdits.setElementAt(value, 0);
						break;
					case 1:
						modemLevelEdits.setElementAt(value, 1);
						break;
					case 2:
						modemLevelEdits.setElementAt(value, 0);
						modemLevelEdits.setElementAt(value, 1);
						break;
					}
					highlightDifference(modemLevelEdits, modemLevelLabel);
				} else if (picker.equals(dtmfCentPicker)) {
					switch(faxPortSpinner.getSelectedItemPosition()) {
					case 0:
						dtmfCentEdits.setElementAt(value, 0);
						break;
					case 1:
						dtmfCentEdits.setElementAt(value, 1);
						break;
					case 2:
						dtmfCentEdits.setElementAt(value, 0);
						dtmfCentEdits.setElementAt(value, 1);
						break;
					}
					highlightDifference(dtmfCentEdits, dtmfCentLabel);
				} else if (picker.equals(dtmfDiffPicker)) {
					switch(faxPortSpinner.getSelectedItemPosition()) {
					case 0:
						dtmfDiffEdits.setElementAt(value, 0);
						break;
					case 1:
						dtmfDiffEdits.setElementAt(value, 1);
						break;
					case 2:
						dtmfDiffEdits.setElementAt(value, 0);
						dtmfDiffEdits.setElementAt(value, 1);
						break;
					}
					highlightDifference(dtmfDiffEdits, dtmfDiffLabel);
				}
			}
		};

		/**
		 * Copies the three edits vectors into the matching requests of
		 * MModeListScreen.savedTemplate, then pushes each request back with updateMode.
		 */
		private void saveValues() {
			Map<String, MaintenanceRequest> savedModes = new HashMap<String, MaintenanceRequest>();
			// The saved template must contain all three request keys; a missing one leaves
			// savedRequest null and the loop below throws.
			savedModes = MModeListScreen.savedTemplate.copyItems();
			MaintenanceRequest savedRequest;
			//save fax_tx_modem_level
			savedRequest = savedModes.get("FAX_TX_MODEM_LEVEL");
			// Only ports already present in the saved request are written. The key is normalised
			// to PORT_1 or PORT_2, and the value comes from the edits slot with the same index.
			for (Map.Entry<String, String> e : savedRequest.getValues().entrySet()) {
				int j = e.getKey().equals(port1Key) ? 0 : 1;
				int pos = j;
				savedRequest.putValue(j==0 ? port1Key : port2Key, String.valueOf(modemLevelEdits.get(pos)));
			}
			//store the updated request in the template
			MModeListScreen.savedTemplate.putItem(savedRequest);
			
			//save fax_dtmf_level_cent
			savedRequest = savedModes.get("FAX_DTMF_LEVEL_CENT");
			for (Map.Entry<String, String> e : savedRequest.getValues().entrySet()) {
				int j = e.getKey().equals(port1Key) ? 0 : 1;
				int pos = j;
				savedRequest.putValue(j==0 ? port1Key : port2Key, String.valueOf(dtmfCentEdits.get(pos)));
			}
			//store the updated request in the template
			MModeListScreen.savedTemplate.putItem(savedRequest);
						
			//save fax_dtmf_level_diff
			savedRequest = savedModes.get("FAX_DTMF_LEVEL_DIFF");
			for (Map.Entry<String, String> e : savedRequest.getValues().entrySet()) {
				int j = e.getKey().equals(port1Key) ? 0 : 1;
				int pos = j;
				savedRequest.putValue(j==0 ? port1Key : port2Key, String.valueOf(dtmfDiffEdits.get(pos)));
			}
			//store the updated request in the template
			MModeListScreen.savedTemplate.putItem(savedRequest);
		}
		
}
