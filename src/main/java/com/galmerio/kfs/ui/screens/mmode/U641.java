/*
 * Lets the user edit eight fax timeout settings (the requests FAX_T0_TIME_OUT through
 * FAX_TD_TIME_OUT), each of which can hold one value per fax port. loadModes reads the requests
 * from the static maps on MModeListScreen and fills a baseline vector and an edited vector for
 * each setting, with index 0 for port 1 and index 1 for port 2. It also sets each picker's range,
 * step and number type. User edits go through valueChangeListener into the edited vectors. On
 * pause and on finish, hasChanges compares the edited vectors with the baselines, and saveModes
 * writes any differences into MModeListScreen.savedTemplate.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class U641 extends BaseScreen{

	/**
	 * Spinner positions map to ports: 0 shows and edits port 1, 1 shows and edits port 2, and 2
	 * writes both ports at once while displaying port 1. It is visible only when the loaded data
	 * reports more than one port.
	 */
	private AFSpinner portSpinner;
	
	/**
	 * Shown in place of the spinner when there is only one port. Its default text colour is also
	 * reused as the normal colour for the eight setting labels in updateLabelColor.
	 */
	private TextView faxPortLabel;
	/**
	 * Each label switches to the different_values colour while the two ports hold unequal values
	 * for its setting.
	 */
	private TextView t0Label;
	private TextView t1Label;
	private TextView t2Label;
	private TextView taLabel;
	private TextView tb1Label;
	private TextView tb2Label;
	private TextView tcLabel;
	private TextView tdLabel;
	
	/**
	 * Each picker shows the value for the selected port. For number type 1, it shows the stored
	 * value divided by ten.
	 */
	private CustomNumberPicker t0Picker;
	private CustomNumberPicker t1Picker;
	private CustomNumberPicker t2Picker;
	private CustomNumberPicker taPicker;
	private CustomNumberPicker tb1Picker;
	private CustomNumberPicker tb2Picker;
	private CustomNumberPicker tcPicker;
	private CustomNumberPicker tdPicker;
	
	/**
	 * Set to true by hasChanges whenever a difference is found and never set back to false here.
	 * finish returns it to the caller as the IS_DIRTY extra.
	 */
	private boolean dirty = false;
	
	/**
	 * The order of the ids in this list drives the loop in loadModes. Ids other than the eight
	 * timeout names are skipped.
	 */
	private Vector<String> requestIds;
	/**
	 * Stays an empty map until loadModes points it at MModeListScreen.modesToDisplay, or at
	 * originalModes on reset.
	 */
	private Map<String, MaintenanceRequest> modes = Collections.emptyMap();
	/**
	 * Each setting has a pair: Saved is the baseline as loaded, Values is the copy the user edits.
	 * Both hold stored units, so with number type 1 a stored 35 is shown as 3.5. Saved and Values
	 * are separate vectors, so edits never change the baseline.
	 */
	private Vector<Integer> t0Saved = new Vector<Integer>();
	private Vector<Integer> t0Values = new Vector<Integer>();
	private Vector<Integer> t1Saved = new Vector<Integer>();
	private Vector<Integer> t1Values = new Vector<Integer>();
	private Vector<Integer> t2Saved = new Vector<Integer>();
	private Vector<Integer> t2Values = new Vector<Integer>();
	private Vector<Integer> taSaved = new Vector<Integer>();
	private Vector<Integer> taValues = new Vector<Integer>();
	private Vector<Integer> tb1Saved = new Vector<Integer>();
	private Vector<Integer> tb1Values = new Vector<Integer>();
	private Vector<Integer> tb2Saved = new Vector<Integer>();
	private Vector<Integer> tb2Values = new Vector<Integer>();
	private Vector<Integer> tcSaved = new Vector<Integer>();
	private Vector<Integer> tcValues = new Vector<Integer>();
	private Vector<Integer> tdSaved = new Vector<Integer>();
	private Vector<Integer> tdValues = new Vector<Integer>();
	
	/**
	 * When loading, only a key equal to PORT_1 maps to index 0, and every other key maps to index
	 * 1. port2Key is used only when writing values back in saveModes.
	 */
	private String port1Key = "PORT_1";
	private String port2Key = "PORT_2";
	
	private ToolbarHelper toolbarHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mm_u641);
		setTitle(R.string.MM_U641);
		
		toolbarHelper = new ToolbarHelper(this);
		toolbarHelper.setupToolbar();
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setPermissionManager(this);
		
		// Upper-casing with Locale.ENGLISH keeps the header text the same whatever the device
		// locale is; for example, a Turkish locale would otherwise change how the letter i is
		// upper-cased.
		TextView txtU641 = (TextView) findViewById(R.id.txtU641Desc);
		txtU641.setText(getString(R.string.MM_U641_NAME).toUpperCase(Locale.ENGLISH)); 
		
		faxPortLabel = (TextView) findViewById(R.id.txtFaxPort);
		t0Picker = (CustomNumberPicker) findViewById(R.id.pckT0TimeOut);
		t1Picker = (CustomNumberPicker) findViewById(R.id.pckT1TimeOut);
		t2Picker = (CustomNumberPicker) findViewById(R.id.pckT2TimeOut);
		taPicker = (CustomNumberPicker) findViewById(R.id.pckTaTimeOut);
		tb1Picker = (CustomNumberPicker) findViewById(R.id.pckTb1TimeOut);
		tb2Picker = (CustomNumberPicker) findViewById(R.id.pckTb2TimeOut);
		tcPicker = (CustomNumberPicker) findViewById(R.id.pckTcTimeOut);
		tdPicker = (CustomNumberPicker) findViewById(R.id.pckTdTimeOut);
		
		t0Label = (TextView) findViewById(R.id.t0TimeOut);
		t1Label = (TextView) findViewById(R.id.t1TimeOut);
		t2Label = (TextView) findViewById(R.id.t2TimeOut);
		taLabel = (TextView) findViewById(R.id.taTimeOut);
		tb1Label = (TextView) findViewById(R.id.tb1TimeOut);
		tb2Label = (TextView) findViewById(R.id.tb2TimeOut);
		tcLabel = (TextView) findViewById(R.id.tcTimeOut);
		tdLabel = (TextView) findViewById(R.id.tdTimeOut);
		
		
		portSpinner = (AFSpinner) findViewById(R.id.spnFaxPort);
		
		// All eight pickers share one listener, which works out the source picker by equals and
		// picks the slot from the current spinner position.
		t0Picker.setOnValueChangeListener(valueChangeListener);
		t1Picker.setOnValueChangeListener(valueChangeListener);
		t2Picker.setOnValueChangeListener(valueChangeListener);
		taPicker.setOnValueChangeListener(valueChangeListener);
		tb1Picker.setOnValueChangeListener(valueChangeListener);
		tb2Picker.setOnValueChangeListener(valueChangeListener);
		tcPicker.setOnValueChangeListener(valueChangeListener);
		tdPicker.setOnValueChangeListener(valueChangeListener);
		
		// The listener fires both when focus is gained and when it is lost, because hasFocus is
		// never checked. If the field is empty, or its value is below the minimum, the value is
		// replaced by the minimum, so a cleared field snaps back to the lowest allowed value. Only
		// T0 and T1 get this handling.
		t0Picker.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(t0Picker.getEditText().getText().toString().length() == 0){
					t0Picker.setValue(t0Picker.getMinValue());
				}else{
					if(t0Picker.getValue() < t0Picker.getMinValue()){
						t0Picker.setValue(t0Picker.getMinValue());
					}
				}
			}
		});
		
		t1Picker.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(t1Picker.getEditText().getText().toString().length() == 0){
					t1Picker.setValue(t1Picker.getMinValue());
				}else{
					if(t1Picker.getValue() < t1Picker.getMinValue()){
						t1Picker.setValue(t1Picker.getMinValue());
					}
				}
			}
		});
		
		// Loading needs both permissions and AppState.appContext; without them the screen closes
		// at once. finish then skips saving when permissions are missing. With permissions but no
		// context, the vectors stay empty and compare equal, so nothing is saved.
		if(allRequiredPermissionsGranted() && AppState.appContext != null){
			this.loadModes(false);
		}
		else{
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		// Saving here keeps edits when the activity is paused. Once anything was changed, every
		// later pause or finish writes the values again, so a value set back is saved too.
		if(hasChanges()){
			saveModes();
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
		// The save and the result are both skipped when permissions are missing. When this
		// activity is embedded in a parent activity, the result is set on the parent instead of on
		// this activity.
		if(allRequiredPermissionsGranted()) {
			if(hasChanges()){
				saveModes();
			}
		
			Intent tohome = new Intent();
			tohome.putExtra("IS_DIRTY", dirty);
		
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, tohome);
			} else {
				getParent().setResult(Activity.RESULT_OK, tohome);
			}		
		}
		
		super.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only menu item this screen adds is reset.
		getMenuInflater().inflate(R.menu.menu_reset_only, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The toolbar home arrow behaves like closing the screen: finish saves any changes and
			// returns the IS_DIRTY result.
			case android.R.id.home:
				finish();
				return true;
			
			case R.id.reset:
				this.confirmReset();
	            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the confirmation on the UI thread. Confirming reloads every setting from
	 * MModeListScreen.originalModes, and cancelling passes a null listener, so nothing happens.
	 */
	private void confirmReset(){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Dialog.questionMe(U641.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadModes(true);
					}
				}, null);
			}
		});
	}
	
	/**
	 * With more than one port, the spinner is shown, its listener is attached and its selection is
	 * set to 0, which leads to port 1's values being displayed through portSelectedListener. With
	 * one port or fewer, the plain label is shown and port 1's values are pushed to the pickers
	 * directly.
	 */
	private void updatePortVisibility(int numOfPorts){
		if(numOfPorts > 1){
			// port spinner initialization
			portSpinner.setOnItemSelectedListener(portSelectedListener);
				
			portSpinner.setVisibility(View.VISIBLE);
			faxPortLabel.setVisibility(View.GONE);
				
			portSpinner.setSelection(0);
			showPortValues(0);
		}else{
			portSpinner.setVisibility(View.GONE);
			faxPortLabel.setVisibility(View.VISIBLE);
				
			showPortValues(0);
		}
	}
	
	/**
	 * Rebuilds every setting's baseline and edited vectors from the chosen request map, then
	 * configures the pickers and the port display. With isReset set, the values come from
	 * originalModes, but the previous baselines are kept so that the restored values count as
	 * unsaved changes.
	 */
	private void loadModes(boolean isReset) {
		// These hold copies of the baselines from before a reset, because the Saved vectors are
		// cleared and refilled during loading.
		Vector<Integer> t0Tmp = new Vector<Integer>();
		Vector<Integer> t1Tmp = new Vector<Integer>();
		Vector<Integer> t2Tmp = new Vector<Integer>();
		Vector<Integer> taTmp = new Vector<Integer>();
		Vector<Integer> tb1Tmp = new Vector<Integer>();
		Vector<Integer> tb2Tmp = new Vector<Integer>();
		Vector<Integer> tcTmp = new Vector<Integer>();
		Vector<Integer> tdTmp = new Vector<Integer>();
		
		requestIds = MModeListScreen.listOfRequestIDs;
		
		if(isReset){
			modes = MModeListScreen.originalModes;
			t0Tmp.addAll(t0Saved);
			t1Tmp.addAll(t1Saved);
			t2Tmp.addAll(t2Saved);
			taTmp.addAll(taSaved);
			tb1Tmp.addAll(tb1Saved);
			tb2Tmp.addAll(tb2Saved);
			tcTmp.addAll(tcSaved);
			tdTmp.addAll(tdSaved);
		}else{
			modes = MModeListScreen.modesToDisplay;
		}
		
		// Only the enum parameter of FAX_T0_TIME_OUT sets numOfPorts. If that parameter is absent,
		// numOfPorts stays 0 and the single-port layout is used.
		int numOfPorts = 0;
		
		// The baselines are cleared so each one can be re-sized from its own enum parameter. The
		// Values vectors are not cleared here; each is replaced wholesale further down in its own
		// branch.
		t0Saved.removeAllElements();
		t1Saved.removeAllElements();
		t2Saved.removeAllElements();
		taSaved.removeAllElements();
		tb1Saved.removeAllElements();
		tb2Saved.removeAllElements();
		tcSaved.removeAllElements();
		tdSaved.removeAllElements();
		
		// modes.get(id) is dereferenced only inside the eight matching branches, so an id with no
		// request causes trouble only if it is one of those eight.
		for(int ctr = 0; ctr < requestIds.size(); ctr++){
			String id = requestIds.get(ctr);
			MaintenanceRequest request = modes.get(id);
			
			if(id.equals("FAX_T0_TIME_OUT")){
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					// The enum lists the ports plus an "all" option, so its size minus one is the
					// port count. For example, three enum entries give numOfPorts 2 and a baseline
					// of [0, 0]. This parameter must be visited before the value parameter,
					// because setElementAt can only overwrite a slot that already exists.
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						numOfPorts = pi.getValidEnumMembers().size() - 1; //exclude "all" option
						for(int i = 0; i < numOfPorts; i++){
							t0Saved.addElement(0);
						}
					}else{
						// Any parameter other than the port enum is treated as the value
						// parameter, and it supplies the range, the step and the number type.
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						// Every entry in the request's value map is written into a slot. PORT_1
						// goes to slot 0, and any other key overwrites slot 1.
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							// A value that cannot be parsed is logged and replaced by the integer
							// part of minValue. For example, "abc" with a minimum of 10.0 becomes
							// 10.
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							// This throws ArrayIndexOutOfBoundsException if the slot was never
							// sized. For example, with a one-port enum, any key other than PORT_1
							// would need slot 1, which does not exist.
							t0Saved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						// The edited vector restarts as a copy of the fresh baseline, so no change
						// is reported until the user edits a value.
						t0Values.removeAllElements();
						t0Values.addAll(t0Saved);
						
						// Number type 1 values are stored in tenths, so the picker limits are
						// scaled down to display units. For example, min 10, max 600 and step 5
						// become 1.0, 60.0 and 0.5.
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						t0Picker.setThreshold(minValue, maxValue);
						t0Picker.setIncrement(increment);
						t0Picker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_T1_TIME_OUT")){
				// Same steps as T0, filling t1Saved and t1Values. Here the enum only sizes the
				// vector and does not change numOfPorts.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							t1Saved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							t1Saved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						t1Values.removeAllElements();
						t1Values.addAll(t1Saved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						t1Picker.setThreshold(minValue, maxValue);
						t1Picker.setIncrement(increment);
	
						t1Picker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_T2_TIME_OUT")){
				// Same steps as T1, filling t2Saved and t2Values and configuring t2Picker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							t2Saved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							t2Saved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						t2Values.removeAllElements();
						t2Values.addAll(t2Saved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						t2Picker.setThreshold(minValue, maxValue);
						t2Picker.setIncrement(increment);
	
						t2Picker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_TA_TIME_OUT")){
				// Same steps as T1, filling taSaved and taValues and configuring taPicker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							taSaved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							taSaved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						taValues.removeAllElements();
						taValues.addAll(taSaved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						taPicker.setThreshold(minValue, maxValue);
						taPicker.setIncrement(increment);
	
						taPicker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_TB1_TIME_OUT")){
				// Same steps as T1, filling tb1Saved and tb1Values and configuring tb1Picker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							tb1Saved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							tb1Saved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						tb1Values.removeAllElements();
						tb1Values.addAll(tb1Saved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						tb1Picker.setThreshold(minValue, maxValue);
						tb1Picker.setIncrement(increment);
	
						tb1Picker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_TB2_TIME_OUT")){
				// Same steps as T1, filling tb2Saved and tb2Values and configuring tb2Picker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							tb2Saved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							tb2Saved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						tb2Values.removeAllElements();
						tb2Values.addAll(tb2Saved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						tb2Picker.setThreshold(minValue, maxValue);
						tb2Picker.setIncrement(increment);
	
						tb2Picker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_TC_TIME_OUT")){
				// Same steps as T1, filling tcSaved and tcValues and configuring tcPicker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							tcSaved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							tcSaved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						tcValues.removeAllElements();
						tcValues.addAll(tcSaved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						tcPicker.setThreshold(minValue, maxValue);
						tcPicker.setIncrement(increment);
	
						tcPicker.setNumType(picType);
					}
				}
			}else if(id.equals("FAX_TD_TIME_OUT")){
				// Same steps as T1, filling tdSaved and tdValues and configuring tdPicker.
				Vector<ParameterInfo> param = request.getParameters();
				
				for(ParameterInfo pi : param){
					if(pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE")){
						Vector<String> enumValue = pi.getValidEnumMembers();
						for(int i = 0; i < enumValue.size() - 1; i++){
							tdSaved.addElement(0);
						}
					}else{
						float minValue = pi.getMinimumValue();
						float maxValue = pi.getMaximumValue();
						int picType = pi.getDecimalPoint();
						float increment = pi.getStepChange();
						
						Set<?> set = request.getValues().entrySet();
						Iterator<?> it = set.iterator();
						
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
							boolean isPort2 = true;
	
							if(entry.getKey().equals(port1Key)){
								isPort2 = false;
							}
								
							int value;
							
							try{
								value = Integer.parseInt(entry.getValue());
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U641: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), 
										"ERROR: ");
								value = (int) minValue;
							}
							tdSaved.setElementAt(value, isPort2 ? 1 : 0);
						}
						
						tdValues.removeAllElements();
						tdValues.addAll(tdSaved);
						
						if(picType == 1){
							minValue = minValue / 10.0f;
							maxValue = maxValue / 10.0f;
							increment = increment / 10.0f;
						}
						
						tdPicker.setThreshold(minValue, maxValue);
						tdPicker.setIncrement(increment);
	
						tdPicker.setNumType(picType);
					}
				}
			}
		}
		
		// This runs only after all eight settings are loaded, because showPortValues reads slot 0
		// or slot 1 of every Values vector.
		updatePortVisibility(numOfPorts);
		
		// on reset, keep the previous baseline so the restored values count as a change
		if(isReset){
			t0Saved.removeAllElements();
			t0Saved.addAll(t0Tmp);
			
			t1Saved.removeAllElements();
			t1Saved.addAll(t1Tmp);
			
			t2Saved.removeAllElements();
			t2Saved.addAll(t2Tmp);
			
			taSaved.removeAllElements();
			taSaved.addAll(taTmp);
			
			tb1Saved.removeAllElements();
			tb1Saved.addAll(tb1Tmp);
			
			tb2Saved.removeAllElements();
			tb2Saved.addAll(tb2Tmp);
			
			tcSaved.removeAllElements();
			tcSaved.addAll(tcTmp);
			
			tdSaved.removeAllElements();
			tdSaved.addAll(tdTmp);
		}
	}
	
	/**
	 * Each spinner selection pushes the matching port's stored values into all eight pickers.
	 */
	AdapterView.OnItemSelectedListener portSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	showPortValues(position);
        }

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    };
    
    /**
     * Positions 0 and 2 display slot 0, position 1 displays slot 1, and any other position leaves
     * the pickers unchanged. For number type 1, a stored value is divided by ten before display,
     * so 35 shows as 3.5. The slot being read must exist in every Values vector.
     */
    private void showPortValues(int portSelected){
    	switch(portSelected){
		case 0:
		case 2:
			t0Picker.setValue(t0Picker.getNumType() == 1 ? (float)t0Values.get(0) / 10.0f : t0Values.get(0));
			t1Picker.setValue(t1Picker.getNumType() == 1 ? (float)t1Values.get(0) / 10.0f : t1Values.get(0));
			t2Picker.setValue(t2Picker.getNumType() == 1 ? (float)t2Values.get(0) / 10.0f : t2Values.get(0));
			taPicker.setValue(taPicker.getNumType() == 1 ? (float)taValues.get(0) / 10.0f : taValues.get(0));
			tb1Picker.setValue(tb1Picker.getNumType() == 1 ? (float)tb1Values.get(0) / 10.0f : tb1Values.get(0));
			tb2Picker.setValue(tb2Picker.getNumType() == 1 ? (float)tb2Values.get(0) / 10.0f : tb2Values.get(0));
			tcPicker.setValue(tcPicker.getNumType() == 1 ? (float)tcValues.get(0) / 10.0f : tcValues.get(0));
			tdPicker.setValue(tdPicker.getNumType() == 1 ? (float)tdValues.get(0) / 10.0f : tdValues.get(0));
			
			break;
		case 1:
			t0Picker.setValue(t0Picker.getNumType() == 1 ? (float)t0Values.get(1) / 10.0f : t0Values.get(1));
			t1Picker.setValue(t1Picker.getNumType() == 1 ? (float)t1Values.get(1) / 10.0f : t1Values.get(1));
			t2Picker.setValue(t2Picker.getNumType() == 1 ? (float)t2Values.get(1) / 10.0f : t2Values.get(1));
			taPicker.setValue(taPicker.getNumType() == 1 ? (float)taValues.get(1) / 10.0f : taValues.get(1));
			tb1Picker.setValue(tb1Picker.getNumType() == 1 ? (float)tb1Values.get(1) / 10.0f : tb1Values.get(1));
			tb2Picker.setValue(tb2Picker.getNumType() == 1 ? (float)tb2Values.get(1) / 10.0f : tb2Values.get(1));
			tcPicker.setValue(tcPicker.getNumType() == 1 ? (float)tcValues.get(1) / 10.0f : tcValues.get(1));
			tdPicker.setValue(tdPicker.getNumType() == 1 ? (float)tdValues.get(1) / 10.0f : tdValues.get(1));
			
			break;
    	}
    }
    
	/**
	 * Converts the picker's display value back to stored units. For any non-zero number type it
	 * multiplies by ten and rounds, so 3.5 becomes 35. It then writes the result into the slot
	 * chosen by the spinner position and recolours that setting's label.
	 */
	CustomNumberPicker.OnValueChangeListener valueChangeListener = new CustomNumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(CustomNumberPicker picker, float oldVal, float newVal) {
			int value = picker.getNumType() != 0 ? Math.round(newVal * 10) : (int)newVal;
			int minStored = picker.getNumType() != 0 ? Math.round(picker.getMinValue() * 10) : (int)picker.getMinValue();
			
			// Only T0 and T1 raise a value that falls below the picker's reported minimum up to
			// that minimum; the other six settings store whatever the picker reports.
			if(picker.equals(t0Picker)){
				if(value < minStored){
					value = minStored;
				}
			}else if(picker.equals(t1Picker)){
				if(value < minStored){
					value = minStored;
				}
			}
			
			// The spinner position is read even when the spinner is hidden, so the stored slot
			// follows whatever position it reports.
			switch(portSpinner.getSelectedItemPosition()){
			case 0:
				if(picker.equals(t0Picker)){
					t0Values.setElementAt(value, 0);
					updateLabelColor(t0Values, t0Label);
				}else if(picker.equals(t1Picker)){
					t1Values.setElementAt(value, 0);
					updateLabelColor(t1Values, t1Label);
				}else if(picker.equals(t2Picker)){
					t2Values.setElementAt(value, 0);
					updateLabelColor(t2Values, t2Label);
				}else if(picker.equals(taPicker)){
					taValues.setElementAt(value, 0);
					updateLabelColor(taValues, taLabel);
				}else if(picker.equals(tb1Picker)){
					tb1Values.setElementAt(value, 0);
					updateLabelColor(tb1Values, tb1Label);
				}else if(picker.equals(tb2Picker)){
					tb2Values.setElementAt(value, 0);
					updateLabelColor(tb2Values, tb2Label);
				}else if(picker.equals(tcPicker)){
					tcValues.setElementAt(value, 0);
					updateLabelColor(tcValues, tcLabel);
				}else if(picker.equals(tdPicker)){
					tdValues.setElementAt(value, 0);
					updateLabelColor(tdValues, tdLabel);
				}
				break;
			case 1:
				if(picker.equals(t0Picker)){
					t0Values.setElementAt(value, 1);
					updateLabelColor(t0Values, t0Label);
				}else if(picker.equals(t1Picker)){
					t1Values.setElementAt(value, 1);
					updateLabelColor(t1Values, t1Label);
				}else if(picker.equals(t2Picker)){
					t2Values.setElementAt(value, 1);
					updateLabelColor(t2Values, t2Label);
				}else if(picker.equals(taPicker)){
					taValues.setElementAt(value, 1);
					updateLabelColor(taValues, taLabel);
				}else if(picker.equals(tb1Picker)){
					tb1Values.setElementAt(value, 1);
					updateLabelColor(tb1Values, tb1Label);
				}else if(picker.equals(tb2Picker)){
					tb2Values.setElementAt(value, 1);
					updateLabelColor(tb2Values, tb2Label);
				}else if(picker.equals(tcPicker)){
					tcValues.setElementAt(value, 1);
					updateLabelColor(tcValues, tcLabel);
				}else if(picker.equals(tdPicker)){
					tdValues.setElementAt(value, 1);
					updateLabelColor(tdValues, tdLabel);
				}
				break;
			// Position 2 writes the same value into both slots, so after this edit the two ports
			// match and the label returns to its normal colour.
			case 2:
				if(picker.equals(t0Picker)){
					t0Values.setElementAt(value, 0);
					t0Values.setElementAt(value, 1);
					updateLabelColor(t0Values, t0Label);
				}else if(picker.equals(t1Picker)){
					t1Values.setElementAt(value, 0);
					t1Values.setElementAt(value, 1);
					updateLabelColor(t1Values, t1Label);
				}else if(picker.equals(t2Picker)){
					t2Values.setElementAt(value, 0);
					t2Values.setElementAt(value, 1);
					updateLabelColor(t2Values, t2Label);
				}else if(picker.equals(taPicker)){
					taValues.setElementAt(value, 0);
					taValues.setElementAt(value, 1);
					updateLabelColor(taValues, taLabel);
				}else if(picker.equals(tb1Picker)){
					tb1Values.setElementAt(value, 0);
					tb1Values.setElementAt(value, 1);
					updateLabelColor(tb1Values, tb1Label);
				}else if(picker.equals(tb2Picker)){
					tb2Values.setElementAt(value, 0);
					tb2Values.setElementAt(value, 1);
					updateLabelColor(tb2Values, tb2Label);
				}else if(picker.equals(tcPicker)){
					tcValues.setElementAt(value, 0);
					tcValues.setElementAt(value, 1);
					updateLabelColor(tcValues, tcLabel);
				}else if(picker.equals(tdPicker)){
					tdValues.setElementAt(value, 0);
					tdValues.setElementAt(value, 1);
					updateLabelColor(tdValues, tdLabel);
				}
				break;
			}
		}
    };
	
	/**
	 * Does nothing when a setting has fewer than two slots. The values are compared with equals
	 * rather than ==, because boxed Integers outside the small cached range (-128 to 127) are
	 * separate objects, and == would report them as different even when their values match.
	 */
	private void updateLabelColor(Vector<Integer> values, TextView label){
		if(values.size() > 1){
			if(!values.elementAt(0).equals(values.elementAt(1))){
				label.setTextColor(getResources().getColor(R.color.different_values));
			}else{
				label.setTextColor(faxPortLabel.getTextColors().getDefaultColor());
			}
		}
	}
	
	/**
	 * Vector.equals compares size and then each element in order, so the check stops at the first
	 * setting that differs. It also marks dirty, which stays set for the rest of the activity, and
	 * once dirty is set it returns true.
	 */
	private boolean hasChanges(){
		boolean hasChanges = false;
		
		if(t0Values.equals(t0Saved) == false){
			hasChanges = true;
			dirty = true;
		}else if(t1Values.equals(t1Saved) == false){
			hasChanges = true;
			dirty = true;
		}else if(t2Values.equals(t2Saved) == false){
			hasChanges = true;
			dirty = true;
		}else if(taValues.equals(taSaved) == false){
			hasChanges = true;
			dirty = true;
		}else if(tb1Values.equals(tb1Saved) == false){
			hasChanges = true;
			dirty = true;
		}else if(tb2Values.equals(tb2Saved) == false){
			hasChanges = true;
			dirty = true;
		}else if(tcValues.equals(tcSaved) == false){
			hasChanges = true;
			dirty = true;
		}else if(tdValues.equals(tdSaved) == false){
			hasChanges = true;
			dirty = true;
		}
		
		return hasChanges || dirty;
	}
	
/**
 * Writes the edited values into the shared MModeListScreen.savedTemplate and hands each request
 * back through updateMode. All eight timeout requests must be present in the template. For each
 * key already in a request, PORT_1 receives slot 0; any other key causes slot 1 to be written
 * under PORT_2.
 */
private void saveModes(){
		Map<String, MaintenanceRequest> modeMap = new HashMap<String, MaintenanceRequest>();
		modeMap = MModeListScreen.savedTemplate.copyItems();
		
		// T0: each existing port key is rewritten from t0Values, then the request is passed to
		// updateMode.
		MaintenanceRequest request = modeMap.get("FAX_T0_TIME_OUT");
		Set<?> set = request.getValues().entrySet();
		Iterator<?> it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(t0Values.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// T1 follows the same key-to-slot rule, using t1Values.
		request = modeMap.get("FAX_T1_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(t1Values.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// T2 follows the same key-to-slot rule, using t2Values.
		request = modeMap.get("FAX_T2_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(t2Values.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// TA follows the same key-to-slot rule, using taValues.
		request = modeMap.get("FAX_TA_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(taValues.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// TB1 follows the same key-to-slot rule, using tb1Values.
		request = modeMap.get("FAX_TB1_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(tb1Values.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// TB2 follows the same key-to-slot rule, using tb2Values.
		request = modeMap.get("FAX_TB2_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(tb2Values.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// TC follows the same key-to-slot rule, using tcValues.
		request = modeMap.get("FAX_TC_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(tcValues.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
		
		// TD follows the same key-to-slot rule, using tdValues. This is the last request written
		// back to the template.
		request = modeMap.get("FAX_TD_TIME_OUT");
		set = request.getValues().entrySet();
		it = set.iterator();
		
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			boolean isPort2 = true;

			if(entry.getKey().equals(port1Key)){
				isPort2 = false;
			}
			request.putValue(isPort2 ? port2Key : port1Key, String.valueOf(tdValues.get(isPort2 ? 1 : 0)));
		}
		
		MModeListScreen.savedTemplate.putItem(request);
	}
    
}
