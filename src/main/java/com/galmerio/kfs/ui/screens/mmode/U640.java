/*
 * Lets the user view and edit two fax timing values, one per fax port for up to two ports, and
 * writes them back into the shared saved template held by MModeListScreen. loadModes reads the
 * FAX_TIME_ONE and FAX_TIME_CONT requests from the shared mode maps into per-port original and
 * current vectors and configures the two pickers. Picker edits then update the current vectors for
 * the port chosen in the spinner. When the screen pauses or finishes, any difference between
 * current and original is copied into the template and reported to the caller through the IS_DIRTY
 * result extra.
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
import java.util.Map.Entry;
import java.util.Vector;

public class U640 extends BaseScreen {

	private CustomNumberPicker timeOnePicker;
	private CustomNumberPicker timeContPicker;
	private TextView faxPortText;
	private TextView timeOneLabel;
	private TextView timeContLabel;
	private AFSpinner faxPortSpinner;
	private ToolbarHelper modeStore;

	/**
	 * Becomes true the first time hasChanges sees a difference and is never set back to false, so
	 * IS_DIRTY stays true even if the user later restores the old values.
	 */
	private boolean dirty = false;
	private Map<String, MaintenanceRequest> modes = Collections.emptyMap();

	/**
	 * In every vector below, index 0 holds the PORT_1 value and index 1 the value of any other
	 * port key. The original vectors keep the loaded or last saved baseline, the current vectors
	 * keep the edits, stored as raw integers (tenths when the parameter has one decimal point).
	 */
	private Vector<String> requestIds;
	private Vector<Integer> originalTimeOne = new Vector<Integer>();
	private Vector<Integer> currentTimeOne = new Vector<Integer>();
	private Vector<Integer> originalTimeCont = new Vector<Integer>();
	private Vector<Integer> currentTimeCont = new Vector<Integer>();

	/**
	 * These keys choose a vector index when loading and name the entry written back in
	 * saveToTemplate.
	 */
	private String port1Key = "PORT_1";
	private String port2Key = "PORT_2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_u640);
		setTitle(R.string.MM_U640);
		modeStore = new ToolbarHelper(this);
		modeStore.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setPermissionManager(this);

		((TextView) findViewById(R.id.txtU640Desc)).setText(getString(R.string.MM_U640_NAME).toUpperCase(Locale.ENGLISH));
		timeOnePicker = (CustomNumberPicker) findViewById(R.id.pckTimeOneValue);
		timeContPicker = (CustomNumberPicker) findViewById(R.id.pckTimeContValue);
		faxPortText = (TextView) findViewById(R.id.txtFaxPort);
		timeOneLabel = (TextView) findViewById(R.id.timeOne);
		timeContLabel = (TextView) findViewById(R.id.timeCont);
		faxPortSpinner = (AFSpinner) findViewById(R.id.spnFaxPort);

		timeOnePicker.setOnValueChangeListener(valueChangeListener);
		timeContPicker.setOnValueChangeListener(valueChangeListener);

		// Views and listeners are wired before this check so finish can still run. When it fails,
		// loadModes never runs and the vectors stay empty.
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			finish();
			return;
		}

		loadModes(false);
	}

	@Override
	protected void onPause() {
		// Saving on every pause means edits reach the shared template even when the screen is left
		// without finish being called.
		if (hasChanges()) {
			saveToTemplate();
			originalTimeOne.removeAllElements();
			originalTimeOne.addAll(currentTimeOne);
			originalTimeCont.removeAllElements();
			originalTimeCont.addAll(currentTimeCont);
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
		// Without permissions no result is set, so the caller receives no IS_DIRTY extra.
		if (allRequiredPermissionsGranted()) {
			Intent result = new Intent();
			// hasChanges also sets dirty, so it has to run before IS_DIRTY is written.
			if (hasChanges()) {
				saveToTemplate();
			}
			result.putExtra("IS_DIRTY", dirty);
			// When this screen is hosted inside a parent activity, the result is set on the
			// parent.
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
		getMenuInflater().inflate(R.menu.menu_reset_only, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reset:
			// Reset asks for confirmation before any values are reloaded.
			refreshDeviceStatus();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void refreshDeviceStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the positive button reloads. The cancel button has no listener and leaves
				// the edits untouched.
				Dialog.questionMe(U640.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadModes(true);
							}
						}, null);
			}
		});
	}

	/**
	 * Registered only when there is more than one port. Positions 0 and 2 both show the port 1
	 * values, and position 1 shows the port 2 values.
	 */
	AdapterView.OnItemSelectedListener portSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3) {
			showPortValues(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	CustomNumberPicker.OnValueChangeListener valueChangeListener = new CustomNumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(CustomNumberPicker picker, float oldValue, float newValue) {
			if (picker.equals(timeOnePicker)) {
				// Converts the displayed value back to the stored integer. With one decimal point
				// 2.5 becomes 25; otherwise the value is truncated to an int.
				int value = picker.getNumType() == 1 ? Math.round(newValue * 10) : (int) newValue;
				// Spinner position 0 edits port 1, position 1 edits port 2, and position 2 writes
				// the same value to both ports.
				switch (faxPortSpinner.getSelectedItemPosition()) {
				case 0:
					currentTimeOne.setElementAt(value, 0);
					break;
				case 1:
					currentTimeOne.setElementAt(value, 1);
					break;
				case 2:
					currentTimeOne.setElementAt(value, 0);
					currentTimeOne.setElementAt(value, 1);
					break;
				default:
					break;
				}

				highlightDifference(currentTimeOne, timeOneLabel);
			} else if (picker.equals(timeContPicker)) {
				int value = picker.getNumType() == 1 ? Math.round(newValue * 10) : (int) newValue;
				switch (faxPortSpinner.getSelectedItemPosition()) {
				case 0:
					currentTimeCont.setElementAt(value, 0);
					break;
				case 1:
					currentTimeCont.setElementAt(value, 1);
					break;
				case 2:
					currentTimeCont.setElementAt(value, 0);
					currentTimeCont.setElementAt(value, 1);
					break;
				default:
					break;
				}
				highlightDifference(currentTimeCont, timeContLabel);
			}
		}
	};

	private void setupPortControls(int portCount) {
		// With several ports the spinner's selection listener fills the pickers. With one port or
		// none, the fixed text is shown and port 1 values are displayed directly.
		if (portCount > 1) {
			faxPortSpinner.setOnItemSelectedListener(portSelectedListener);
			faxPortSpinner.setSelection(0);
			showPortValues(0);
			faxPortSpinner.setVisibility(View.VISIBLE);
			faxPortText.setVisibility(View.GONE);
		} else {
			faxPortSpinner.setVisibility(View.GONE);
			faxPortText.setVisibility(View.VISIBLE);
			// Reads index 0, so loadModes must have created at least one slot.
			showPortValues(0);
		}
	}

	/**
	 * When isReset is true, values come from MModeListScreen.originalModes instead of
	 * modesToDisplay.
	 */
	private void loadModes(boolean isReset) {
		Vector<Integer> tempOne = new Vector<Integer>();
		Vector<Integer> tempCont = new Vector<Integer>();
		requestIds = MModeListScreen.listOfRequestIDs;

		if (isReset) {
			modes = MModeListScreen.originalModes;
			// Copies the current baseline so it can be restored after the reload below.
			tempOne.addAll(originalTimeOne);
			tempCont.addAll(originalTimeCont);
		} else {
			modes = MModeListScreen.modesToDisplay;
		}

		// The slots are rebuilt by the enum parameters. The value loops call setElementAt on slots
		// that must already exist, so within each request the port enum parameter has to come
		// before the value parameter.
		originalTimeOne.removeAllElements();
		originalTimeCont.removeAllElements();

		int portCount = 0;

		for (int i = 0; i < requestIds.size(); ++i) {
			String requestKey = requestIds.get(i);
			MaintenanceRequest request = modes.get(requestKey);
			if (requestKey.equals("FAX_TIME_ONE")) {
				for (ParameterInfo curParam : request.getParameters()) {
					// check the parameter type for the enums
					if (curParam.getParameterType().equalsIgnoreCase("enum_fax_port_type")) {
						// if this is the fax port information
						Vector<String> ports = curParam.getValidEnumMembers();
						// Adds one zero slot per enum member except the last. For example, three
						// members give two slots and raise portCount to 2, which makes
						// setupPortControls show the spinner.
						for (int j = 0; j < ports.size() - 1; j++) {
							originalTimeOne.addElement(0);
							portCount++;
						}
					} else {

						float minimumValue = curParam.getMinimumValue();
						float maximumValue = curParam.getMaximumValue();
						int decimalPoint = curParam.getDecimalPoint();
						float stepChange = curParam.getStepChange();

						for (Entry<String, String> entry : request.getValues().entrySet()) {
							// Any key other than PORT_1 goes to index 1.
							int keyIndex = entry.getKey().equals(port1Key) ? 0 : 1;
							int val;

							try {
								val = Integer.parseInt(entry.getValue());
							} catch (NumberFormatException e) {
								e.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U640: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), "ERROR: ");
								val = (int) minimumValue;
							}

							originalTimeOne.setElementAt(val, keyIndex);
						}

						// The edits start equal to the loaded values, so hasChanges reports
						// nothing until a picker changes.
						currentTimeOne.removeAllElements();
						currentTimeOne.addAll(originalTimeOne);

						// Stored values are in tenths when decimalPoint is 1, so the picker limits
						// are scaled to match. For example, min 10, max 600 and step 5 become 1.0,
						// 60.0 and 0.5.
						if (decimalPoint == 1) {
							minimumValue = minimumValue / 10;
							maximumValue = maximumValue / 10;
							stepChange = stepChange / 10;
						}

						timeOnePicker.setThreshold(minimumValue, maximumValue);
						timeOnePicker.setIncrement(stepChange);
						timeOnePicker.setNumType(decimalPoint);
					}
				}
			} else if (requestKey.equals("FAX_TIME_CONT")) {
				for (ParameterInfo curParam : request.getParameters()) {
					// check the parameter type for the enums
					if (curParam.getParameterType().equalsIgnoreCase("enum_fax_port_type")) {
						// if this is the fax port information
						Vector<String> ports = curParam.getValidEnumMembers();
						for (int j = 0; j < ports.size() - 1; j++) {
							originalTimeCont.addElement(0);
							// This request adds its own slots but only ensures portCount is at
							// least 1, so whether the spinner appears depends on FAX_TIME_ONE.
							if (portCount == 0)
								portCount++;
						}
					} else {
						float minimumValue = curParam.getMinimumValue();
						float maximumValue = curParam.getMaximumValue();
						int decimalPoint = curParam.getDecimalPoint();
						float stepChange = curParam.getStepChange();
						for (Entry<String, String> entry : request.getValues().entrySet()) {
							int keyIndex = entry.getKey().equals(port1Key) ? 0 : 1;
							int val;

							try {
								val = Integer.parseInt(entry.getValue());
							} catch (NumberFormatException e) {
								e.printStackTrace();
								AccessLogger.getInstance().logDevice(
										"U640: detected invalid value (" + entry.getValue() + ") " + request.getRequestId(), "ERROR: ");
								val = (int) minimumValue;
							}

							originalTimeCont.setElementAt(val, keyIndex);

						}

						currentTimeCont.removeAllElements();
						currentTimeCont.addAll(originalTimeCont);

						if (decimalPoint == 1) {
							minimumValue = minimumValue / 10;
							maximumValue = maximumValue / 10;
							stepChange = stepChange / 10;
						}

						timeContPicker.setThreshold(minimumValue, maximumValue);
						timeContPicker.setIncrement(stepChange);
						timeContPicker.setNumType(decimalPoint);
					}
				}
			}
		}
		setupPortControls(portCount);
		// After a reset the pre-reset baseline is put back. The reset values now in the current
		// vectors therefore count as changes and are saved by hasChanges and saveToTemplate.
		if (isReset) {
			originalTimeCont.removeAllElements();
			originalTimeCont.addAll(tempCont);
			originalTimeOne.removeAllElements();
			originalTimeOne.addAll(tempOne);
		}
	}

	private void showPortValues(int index) {
		switch (index) {
		case 0:
		case 2:
			// Stored tenths are shown as decimals when numType is 1; for example, 25 shows as 2.5.
			timeOnePicker.setValue(timeOnePicker.getNumType()==1?currentTimeOne.elementAt(0).intValue() / 10f:currentTimeOne.elementAt(0).intValue());
			timeContPicker.setValue(timeContPicker.getNumType()==1?currentTimeCont.elementAt(0).intValue() / 10f:currentTimeCont.elementAt(0).intValue());
			break;
		case 1:
			timeOnePicker.setValue(timeOnePicker.getNumType()==1?currentTimeOne.elementAt(1).intValue() / 10f:currentTimeOne.elementAt(1).intValue());
			timeContPicker.setValue(timeContPicker.getNumType()==1?currentTimeCont.elementAt(1).intValue() / 10f:currentTimeCont.elementAt(1).intValue());
			break;
		default:
			break;
		}
	}

	private void highlightDifference(Vector<Integer> current, TextView label) {
		// Only applies with two ports. Differing values colour the label; equal values restore the
		// colour of faxPortText.
		if (current.size() > 1) {
			if (!current.elementAt(0).equals(current.elementAt(1))) {
				label.setTextColor(getResources().getColor(R.color.different_values));
			} else {
				label.setTextColor(faxPortText.getTextColors().getDefaultColor());
			}
		}
	}

	private boolean hasChanges() {
		// Vector.equals compares the sizes and then each element in order.
		if (!currentTimeOne.equals(originalTimeOne)) {
			dirty = true;
		} else if (!currentTimeCont.equals(originalTimeCont)) {
			dirty = true;
		} else {
			return false;
		}

		return true;
	}

	private void saveToTemplate() {
		Map<String, MaintenanceRequest> My_modes = new HashMap<String, MaintenanceRequest>();
		// Edits the request objects held by the shared saved template in place, then puts each one
		// back with putMode.
		My_modes = MModeListScreen.savedTemplate.copyItems();
		MaintenanceRequest myTimeOneRequest = My_modes.get("FAX_TIME_ONE");
		for (Entry<String, String> entry : myTimeOneRequest.getValues().entrySet()) {
			// Each existing value key is rewritten from the current vector: PORT_1 from index 0,
			// and any other key is written under PORT_2 from index 1.
			int keyIndex = entry.getKey().equals(port1Key) ? 0 : 1;
			myTimeOneRequest.putValue(keyIndex == 0 ? port1Key : port2Key, currentTimeOne.get(keyIndex).toString());
		}

		MModeListScreen.savedTemplate.putItem(myTimeOneRequest);

		MaintenanceRequest myTimeContRequest = My_modes.get("FAX_TIME_CONT");
		// The same key-to-index mapping as above, applied to the continuous-time values.
		for (Entry<String, String> entry : myTimeContRequest.getValues().entrySet()) {
			int keyIndex = entry.getKey().equals(port1Key) ? 0 : 1;
			myTimeContRequest.putValue(keyIndex == 0 ? port1Key : port2Key, currentTimeCont.get(keyIndex).toString());
		}

		MModeListScreen.savedTemplate.putItem(myTimeContRequest);
	}

}
