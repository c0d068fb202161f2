/*
 * Shows and edits thirteen maintenance counters (counts A to E, HT and cassettes 1 to 7) on one
 * screen, each with its own number picker and label, and shows a row only once its request has
 * been set up. The data comes from static fields of MModeListScreen. populateCounters walks
 * listOfRequestIDs, looks each ID up in the request map, sets the picker's range, step, number
 * type and value, and makes the row visible. On pause or finish, hasChanges turns each visible
 * picker's value back into a raw integer in the current* fields, and saveCounters writes those
 * into MModeListScreen.savedTemplate. The finish result carries an IS_DIRTY flag that tells the
 * calling screen whether any counter differed.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.CustomNumberPicker;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.log.AccessLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U251 extends BaseScreen {
	/**
	 * Request map that populateCounters reads from. It stays null until the first populate falls
	 * back to MModeListScreen.modesToDisplay. After a confirmed reset it is replaced by
	 * MModeListScreen.originalModes, and resetCounters points it back at modesToDisplay.
	 */
	private Map<String, MaintenanceRequest> modes;

	/**
	 * Set by hasChanges whenever a visible picker's raw value differs from its stored original.
	 * Nothing in this class clears it again, and finish passes it to the caller as IS_DIRTY.
	 */
	private boolean dirty = false;

	/**
	 * One picker per counter. hasChanges reads only pickers that are visible, and showCounterRow
	 * is the only code here that makes one visible, so a counter whose request never appeared
	 * cannot affect saving.
	 */
	private CustomNumberPicker pickerCountA;
	private CustomNumberPicker pickerCountB;
	private CustomNumberPicker pickerCountC;
	private CustomNumberPicker pickerCountD;
	private CustomNumberPicker pickerCountE;
	private CustomNumberPicker pickerCountHT;
	private CustomNumberPicker pickerCassette1;
	private CustomNumberPicker pickerCassette2;
	private CustomNumberPicker pickerCassette3;
	private CustomNumberPicker pickerCassette4;
	private CustomNumberPicker pickerCassette5;
	private CustomNumberPicker pickerCassette6;
	private CustomNumberPicker pickerCassette7;

	/**
	 * IDs walked in order by populateCounters and resetCounters; both re-read
	 * MModeListScreen.listOfRequestIDs each time they run.
	 */
	private Vector<String> requestIds;
	/**
	 * Label for each counter row; it is made visible together with its picker.
	 */
	private TextView labelCountA;
	private TextView labelCountB;
	private TextView labelCountC;
	private TextView labelCountD;
	private TextView labelCountE;
	private TextView labelCountHT;
	private TextView labelCassette1;
	private TextView labelCassette2;
	private TextView labelCassette3;
	private TextView labelCassette4;
	private TextView labelCassette5;
	private TextView labelCassette6;
	private TextView labelCassette7;

	/**
	 * Raw integer values for each counter, with -1 meaning "not set". The raw value is the picker
	 * value times 10 for number type 1, so a displayed 2.5 is stored as 25. saveCounters skips any
	 * counter whose current value is still -1.
	 */
	private int originalCountA = -1;
	private int currentCountA = -1;
	private int originalCountB = -1;
	private int currentCountB = -1;
	private int originalCountC = -1;
	private int currentCountC = -1;
	private int originalCountD = -1;
	private int currentCountD = -1;
	private int originalCountE = -1;
	private int currentCountE = -1;
	private int originalCountHT = -1;
	private int currentCountHT = -1;
	private int originalCassette1 = -1;
	private int currentCassette1 = -1;
	private int originalCassette2 = -1;
	private int currentCassette2 = -1;
	private int originalCassette3 = -1;
	private int currentCassette3 = -1;
	private int originalCassette4 = -1;
	private int currentCassette4 = -1;
	private int originalCassette5 = -1;
	private int currentCassette5 = -1;
	private int originalCassette6 = -1;
	private int currentCassette6 = -1;
	private int originalCassette7 = -1;
	private int currentCassette7 = -1;
	/**
	 * Kept for the activity's lifetime; setUp runs once during onCreate.
	 */
	private ToolbarHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById lookups below, since every picker and
		// label comes from it.
		setContentView(R.layout.mm_u251);

		setTitle(R.string.MM_U251);

		helper = new ToolbarHelper(this);
		helper.setupToolbar();

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Registered before allRequiredPermissionsGranted is checked at the end of onCreate.
		setPermissionManager(this);

		((TextView) findViewById(R.id.txtU251Desc)).setText(getString(
				R.string.MM_U251_NAME).toUpperCase(Locale.ENGLISH));
		// All widgets are bound before populateCounters runs, because it and hasChanges use these
		// fields directly with no null checks.
		this.pickerCountA = (CustomNumberPicker) findViewById(R.id.pckMCNTA);
		this.pickerCountB = (CustomNumberPicker) findViewById(R.id.pckMCNTB);
		this.pickerCountC = (CustomNumberPicker) findViewById(R.id.pckMCNTC);
		this.pickerCountD = (CustomNumberPicker) findViewById(R.id.pckMCNTD);
		this.pickerCountE = (CustomNumberPicker) findViewById(R.id.pckMCNTE);
		this.pickerCountHT = (CustomNumberPicker) findViewById(R.id.pckMCNTHT);
		this.pickerCassette1 = (CustomNumberPicker) findViewById(R.id.pckCassette1);
		this.pickerCassette2 = (CustomNumberPicker) findViewById(R.id.pckCassette2);
		this.pickerCassette3 = (CustomNumberPicker) findViewById(R.id.pckCassette3);
		this.pickerCassette4 = (CustomNumberPicker) findViewById(R.id.pckCassette4);
		this.pickerCassette5 = (CustomNumberPicker) findViewById(R.id.pckCassette5);
		this.pickerCassette6 = (CustomNumberPicker) findViewById(R.id.pckCassette6);
		this.pickerCassette7 = (CustomNumberPicker) findViewById(R.id.pckCassette7);
		this.labelCountA = (TextView) findViewById(R.id.txtMCNTA);
		this.labelCountB = (TextView) findViewById(R.id.txtMCNTB);
		this.labelCountC = (TextView) findViewById(R.id.txtMCNTC);
		this.labelCountD = (TextView) findViewById(R.id.txtMCNTD);
		this.labelCountE = (TextView) findViewById(R.id.txtMCNTE);
		this.labelCountHT = (TextView) findViewById(R.id.txtMCNTHT);
		this.labelCassette1 = (TextView) findViewById(R.id.txtCassette1);
		this.labelCassette2 = (TextView) findViewById(R.id.txtCassette2);
		this.labelCassette3 = (TextView) findViewById(R.id.txtCassette3);
		this.labelCassette4 = (TextView) findViewById(R.id.txtCassette4);
		this.labelCassette5 = (TextView) findViewById(R.id.txtCassette5);
		this.labelCassette6 = (TextView) findViewById(R.id.txtCassette6);
		this.labelCassette7 = (TextView) findViewById(R.id.txtCassette7);

		// Without the permissions or AppState.appContext, the screen closes at once and nothing is
		// filled in. finish still runs its own permission check before it saves anything or sets a
		// result.
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			finish();
		} else {
			populateCounters();
		}
	}
	
	@Override
	protected void onPause() {
		// Saves on every pause where a visible counter changed, so edits reach the shared template
		// even if the activity is only paused and not finished.
		if (hasChanges()) {
			this.saveCounters();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void finish() {
		// Without the permissions, both the save and the result are skipped, so the caller gets no
		// IS_DIRTY extra.
		if (allRequiredPermissionsGranted()) {

			// hasChanges must run before dirty is read below, because hasChanges is what sets the
			// flag.
			if (this.hasChanges()) {
				this.saveCounters();
			}

			Intent intent = new Intent();
			intent.putExtra("IS_DIRTY", this.dirty);

			// When this screen is hosted inside a parent activity, the result goes to the parent
			// so it reaches the parent's caller.
			if (this.getParent() == null) {
				this.setResult(Activity.RESULT_OK, intent);
			} else {
				this.getParent().setResult(Activity.RESULT_OK, intent);
			}
		}

		// Runs whether or not the permissions are granted, so the screen always closes.
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// menu_u251 supplies the clear and reset items handled in onOptionsItemSelected.
		inflater.inflate(R.menu.menu_u251, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home closes the screen and saves through finish. Clear sets the visible counters to
		// zero. Reset asks for confirmation and then reloads the values from the original modes.
		switch (itemId) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.clear:
			// Only picker values change here; the zeros reach the template later, when hasChanges
			// and saveCounters run on pause or finish.
			resetCounters();
			return true;
		case R.id.reset:
			this.refreshDeviceStatus();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks a yes/no question and reloads the counters only on the positive button; the negative
	 * button gets a null listener and just closes the dialog. The dialog is built through
	 * runOnUiThread, so it is created on the UI thread.
	 */
	private void refreshDeviceStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog.questionMe(U251.this, R.string.MM_CONFIRM_RESET,
						R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Once modes is set here, the null check in populateCounters keeps
								// this map instead of falling back to modesToDisplay.
								modes = MModeListScreen.originalModes;
								populateCounters();
							}
						}, null);
			}
		});
	}

	/**
	 * Configures and shows one picker row per request ID that has an entry in modes. IDs with no
	 * entry, and IDs that are not one of the thirteen counter keys, leave their rows as they were.
	 */
	private void populateCounters() {
		Boolean isDeviceStatus = false;
		requestIds = MModeListScreen.listOfRequestIDs;
		// Takes modesToDisplay only when modes is still null, so a map chosen by a confirmed reset
		// is kept.
		if (modes == null) {
			modes = MModeListScreen.modesToDisplay;
		} else {
			isDeviceStatus = true;
		}

		for (int i = 0; i < requestIds.size(); i++) {
			String requestIDKey = requestIds.get(i);

			MaintenanceRequest request = modes.get(requestIDKey);

			if (request != null) {
				ParameterInfo parameterInfo = request.getFirstParameter();

				// Range, step and number type come from the request's ParameterInfo, in raw units,
				// and are scaled below before they reach the picker.
				float maxNumber = parameterInfo.getMaximumValue();
				float minNumber = parameterInfo.getMinimumValue();
				int numberType = parameterInfo.getDecimalPoint();
				float increment = parameterInfo.getStepChange();
				int value;
				try {
					// The request stores its value as text. Text that is not an integer is
					// printed, logged with its request ID, and replaced by the parameter's
					// maximum: with value "x" and max 999, the picker shows 999.
					value = Integer.parseInt(request.getFirstValue());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					AccessLogger
							.getInstance()
							.logDevice(
									"U251: detected invalid value ("
											+ request.getFirstValue() + ") " + request.getRequestId(),
									"ERROR: ");
					value = (int) maxNumber;
				}

				// The picker works in display units while value stays raw. For number type 1 with
				// raw 125, max 1000 and increment 1, the picker gets value 12.5, max 100.0 and
				// step 0.1.
				float displayValue = value;
				// number type 1 holds values in tenths
				if (numberType == 1) {
					maxNumber /= 10.0f;
					minNumber /= 10.0f;
					increment /= 10.0f;
					displayValue /= 10.0f;
				}

				// Both stay null for an unknown key, so showCounterRow leaves every row untouched
				// for it.
				TextView label = null;
				CustomNumberPicker numberPicker = null;
				if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_A")) {
					this.pickerCountA.setThreshold(minNumber, maxNumber);
					this.pickerCountA.setNumType(numberType);
					this.pickerCountA.setIncrement(increment);
					this.pickerCountA.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountA = value;
					}

					label = this.labelCountA;
					numberPicker = this.pickerCountA;
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_B")) {
					this.pickerCountB.setThreshold(minNumber, maxNumber);
					this.pickerCountB.setNumType(numberType);
					this.pickerCountB.setIncrement(increment);
					this.pickerCountB.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountB = value;
					}

					label = this.labelCountB;
					numberPicker = this.pickerCountB;
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_C")) {
					this.pickerCountC.setThreshold(minNumber, maxNumber);
					this.pickerCountC.setNumType(numberType);
					this.pickerCountC.setIncrement(increment);
					this.pickerCountC.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountC = value;
					}
					label = this.labelCountC;
					numberPicker = this.pickerCountC;
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_D")) {
					this.pickerCountD.setThreshold(minNumber, maxNumber);
					this.pickerCountD.setNumType(numberType);
					this.pickerCountD.setIncrement(increment);
					this.pickerCountD.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountD = value;
					}
					label = this.labelCountD;
					numberPicker = this.pickerCountD;
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_E")) {
					this.pickerCountE.setThreshold(minNumber, maxNumber);
					this.pickerCountE.setNumType(numberType);
					this.pickerCountE.setIncrement(increment);
					this.pickerCountE.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountE = value;
					}
					label = this.labelCountE;
					numberPicker = this.pickerCountE;
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_HT")) {
					this.pickerCountHT.setThreshold(minNumber, maxNumber);
					this.pickerCountHT.setNumType(numberType);
					this.pickerCountHT.setIncrement(increment);
					this.pickerCountHT.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCountHT = value;
					}
					label = this.labelCountHT;
					numberPicker = this.pickerCountHT;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE1")) {
					this.pickerCassette1.setThreshold(minNumber, maxNumber);
					this.pickerCassette1.setNumType(numberType);
					this.pickerCassette1.setIncrement(increment);
					this.pickerCassette1.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette1 = value;
					}
					label = this.labelCassette1;
					numberPicker = this.pickerCassette1;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE2")) {
					this.pickerCassette2.setThreshold(minNumber, maxNumber);
					this.pickerCassette2.setNumType(numberType);
					this.pickerCassette2.setIncrement(increment);
					this.pickerCassette2.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette2 = value;
					}
					label = this.labelCassette2;
					numberPicker = this.pickerCassette2;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE3")) {
					this.pickerCassette3.setThreshold(minNumber, maxNumber);
					this.pickerCassette3.setNumType(numberType);
					this.pickerCassette3.setIncrement(increment);
					this.pickerCassette3.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette3 = value;
					}
					label = this.labelCassette3;
					numberPicker = this.pickerCassette3;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE4")) {
					this.pickerCassette4.setThreshold(minNumber, maxNumber);
					this.pickerCassette4.setNumType(numberType);
					this.pickerCassette4.setIncrement(increment);
					this.pickerCassette4.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette4 = value;
					}
					label = this.labelCassette4;
					numberPicker = this.pickerCassette4;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE5")) {
					this.pickerCassette5.setThreshold(minNumber, maxNumber);
					this.pickerCassette5.setNumType(numberType);
					this.pickerCassette5.setIncrement(increment);
					this.pickerCassette5.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette5 = value;
					}
					label = this.labelCassette5;
					numberPicker = this.pickerCassette5;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE6")) {
					this.pickerCassette6.setThreshold(minNumber, maxNumber);
					this.pickerCassette6.setNumType(numberType);
					this.pickerCassette6.setIncrement(increment);
					this.pickerCassette6.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette6 = value;
					}
					label = this.labelCassette6;
					numberPicker = this.pickerCassette6;
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE7")) {
					this.pickerCassette7.setThreshold(minNumber, maxNumber);
					this.pickerCassette7.setNumType(numberType);
					this.pickerCassette7.setIncrement(increment);
					this.pickerCassette7.setValue(displayValue);

					if (!isDeviceStatus) {
						this.originalCassette7 = value;
					}
					label = this.labelCassette7;
					numberPicker = this.pickerCassette7;
				}

				// The row is revealed only after its picker has been fully set up.
				this.showCounterRow(label, numberPicker);
			}
		}
	}

	/**
	 * Sets to zero the picker of each counter whose request exists in modesToDisplay. Ranges,
	 * labels and originals are not changed. After this, modes refers to modesToDisplay, so a later
	 * populate reads from that map.
	 */
	private void resetCounters() {
		requestIds = MModeListScreen.listOfRequestIDs;
		modes = new HashMap<String, MaintenanceRequest>();
		modes = MModeListScreen.modesToDisplay;

		for (int i = 0; i < requestIds.size(); i++) {
			String requestIDKey = requestIds.get(i);

			MaintenanceRequest request = modes.get(requestIDKey);

			if (request != null) {
				request.getFirstParameter().getDecimalPoint();

				if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_A")) {
					// Zero means the same in both number types, because raw is either display
					// times 10 or display itself.
					this.pickerCountA.setValue(0.0f);
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_B")) {
					this.pickerCountB.setValue(0.0f);
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_C")) {
					this.pickerCountC.setValue(0.0f);
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_D")) {
					this.pickerCountD.setValue(0.0f);
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_E")) {
					this.pickerCountE.setValue(0.0f);
				} else if (requestIDKey.equals("COUNTER_MAINTENANCE_COUNT_HT")) {
					this.pickerCountHT.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE1")) {
					this.pickerCassette1.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE2")) {
					this.pickerCassette2.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE3")) {
					this.pickerCassette3.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE4")) {
					this.pickerCassette4.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE5")) {
					this.pickerCassette5.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE6")) {
					this.pickerCassette6.setValue(0.0f);
				} else if (requestIDKey
						.equals("COUNTER_MAINTENANCE_COUNT_CASSETTE7")) {
					this.pickerCassette7.setValue(0.0f);
				}
			}
		}
	}

	/**
	 * Needs both views; if either is null, as it is for an unrecognised key, the row stays as it
	 * was.
	 */
	private void showCounterRow(TextView labelCount, CustomNumberPicker picker) {
		if (labelCount != null && picker != null) {
			labelCount.setVisibility(View.VISIBLE);
			picker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For each visible picker, rebuilds the raw integer from the displayed float, stores it in the
	 * matching current field and compares it with the original. Returns true if at least one
	 * differs, and sets dirty in that case; dirty then stays set. Hidden pickers leave their
	 * current value at -1, so saveCounters does not write them.
	 */
	private boolean hasChanges() {
		boolean hadUpdate = false;
		if (this.pickerCountA.getVisibility() == View.VISIBLE) {
			int countAValue = 0;

			// Type 1 is multiplied by 10 before the cast, and the cast truncates toward zero
			// rather than rounding. A display of 12.5 gives 125, and for any other type a display
			// of 7.0 gives 7.
			countAValue = this.pickerCountA.getNumType() == 1 ? (int) (this.pickerCountA
					.getValue() * 10.0f) : (int) (this.pickerCountA
					.getValue());

			this.currentCountA = countAValue;

			if (this.originalCountA != this.currentCountA) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountA = this.originalCountA;
			}

		}

		// The remaining counters below repeat the same conversion and comparison used for count A,
		// each with its own picker and fields.
		if (this.pickerCountB.getVisibility() == View.VISIBLE) {
			int countBValue = 0;

			countBValue = pickerCountB.getNumType() == 1 ? (int) (this.pickerCountB
					.getValue() * 10.0f) : (int) (this.pickerCountB
					.getValue());

			this.currentCountB = countBValue;

			if (this.originalCountB != this.currentCountB) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountB = this.originalCountB;
			}

		}

		if (this.pickerCountC.getVisibility() == View.VISIBLE) {
			int countCValue = 0;

			countCValue = pickerCountC.getNumType() == 1 ? (int) (this.pickerCountC
					.getValue() * 10.0f) : (int) (this.pickerCountC
					.getValue());

			this.currentCountC = countCValue;

			if (this.originalCountC != this.currentCountC) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountC = this.originalCountC;
			}

		}

		if (this.pickerCountD.getVisibility() == View.VISIBLE) {
			int countDValue = 0;

			countDValue = (pickerCountD.getNumType() == 1) ? (int) (this.pickerCountD
					.getValue() * 10.0f) : (int) (this.pickerCountD
					.getValue());

			this.currentCountD = countDValue;

			if (this.originalCountD != this.currentCountD) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountD = this.originalCountD;
			}

		}

		if (this.pickerCountE.getVisibility() == View.VISIBLE) {
			int countEValue = 0;

			countEValue = (pickerCountE.getNumType() == 1) ? (int) (this.pickerCountE
					.getValue() * 10.0f) : (int) (this.pickerCountE
					.getValue());

			this.currentCountE = countEValue;

			if (this.originalCountE != this.currentCountE) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountE = this.originalCountE;
			}

		}

		if (this.pickerCountHT.getVisibility() == View.VISIBLE) {
			int countHTValue = 0;

			countHTValue = (pickerCountHT.getNumType() == 1) ? (int) (this.pickerCountHT
					.getValue() * 10.0f) : (int) (this.pickerCountHT
					.getValue());

			this.currentCountHT = countHTValue;

			if (this.originalCountHT != this.currentCountHT) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCountHT = this.originalCountHT;
			}

		}

		// The cassette pickers use the same number-type rule as the count pickers, so type 1
		// cassettes are also saved in tenths.
		if (this.pickerCassette1.getVisibility() == View.VISIBLE) {
			int cassette1Value = 0;

			cassette1Value = (pickerCassette1.getNumType() == 1) ? (int) (this.pickerCassette1
					.getValue() * 10.0f) : (int) (this.pickerCassette1
					.getValue());

			this.currentCassette1 = cassette1Value;

			if (this.originalCassette1 != this.currentCassette1) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette1 = this.originalCassette1;
			}

		}

		if (this.pickerCassette2.getVisibility() == View.VISIBLE) {
			int cassette2Value = 0;

			cassette2Value = (pickerCassette2.getNumType() == 1) ? (int) (this.pickerCassette2
					.getValue() * 10.0f) : (int) (this.pickerCassette2
					.getValue());

			this.currentCassette2 = cassette2Value;

			if (this.originalCassette2 != this.currentCassette2) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette2 = this.originalCassette2;
			}

		}

		if (this.pickerCassette3.getVisibility() == View.VISIBLE) {
			int cassette3Value = 0;

			cassette3Value = (pickerCassette3.getNumType() == 1) ? (int) (this.pickerCassette3
					.getValue() * 10.0f) : (int) (this.pickerCassette3
					.getValue());

			this.currentCassette3 = cassette3Value;

			if (this.originalCassette3 != this.currentCassette3) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette3 = this.originalCassette3;
			}

		}

		if (this.pickerCassette4.getVisibility() == View.VISIBLE) {
			int cassette4Value = 0;

			cassette4Value = (pickerCassette4.getNumType() == 1) ? (int) (this.pickerCassette4
					.getValue() * 10.0f) : (int) (this.pickerCassette4
					.getValue());

			this.currentCassette4 = cassette4Value;

			if (this.originalCassette4 != this.currentCassette4) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette4 = this.originalCassette4;
			}

		}

		if (this.pickerCassette5.getVisibility() == View.VISIBLE) {
			int cassette5Value = 0;

			cassette5Value = (pickerCassette5.getNumType() == 1) ? (int) (this.pickerCassette5
					.getValue() * 10.0f) : (int) (this.pickerCassette5
					.getValue());

			this.currentCassette5 = cassette5Value;

			if (this.originalCassette5 != this.currentCassette5) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette5 = this.originalCassette5;
			}

		}

		if (this.pickerCassette6.getVisibility() == View.VISIBLE) {
			int cassette6Value = 0;

			cassette6Value = (pickerCassette6.getNumType() == 1) ? (int) (this.pickerCassette6
					.getValue() * 10.0f) : (int) (this.pickerCassette6
					.getValue());

			this.currentCassette6 = cassette6Value;

			if (this.originalCassette6 != this.currentCassette6) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette6 = this.originalCassette6;
			}

		}
		
		if (this.pickerCassette7.getVisibility() == View.VISIBLE) {
			int cassette7Value = 0;

			cassette7Value = (pickerCassette7.getNumType() == 1) ? (int) (this.pickerCassette7
					.getValue() * 10.0f) : (int) (this.pickerCassette7
					.getValue());

			this.currentCassette7 = cassette7Value;

			if (this.originalCassette7 != this.currentCassette7) {
				this.dirty = true;
				hadUpdate = true;
			} else {
				this.currentCassette7 = this.originalCassette7;
			}

		}
		// A true result is what makes onPause and finish call saveCounters.
		return hadUpdate;
	}

	/**
	 * Writes each current value other than -1 into the matching request of
	 * MModeListScreen.savedTemplate, as a decimal string, and passes that request to
	 * template.updateMode. Nothing is written when there is no template or it holds no modes.
	 * Values are stored raw, so number type 1 counters are written in tenths.
	 */
	private void saveCounters() {
		Map<String, MaintenanceRequest> newModes = new HashMap<String, MaintenanceRequest>();
		MaintenanceRequest2 template = MModeListScreen.savedTemplate;
		// Without this check, getModes would be called on a null template, or the code would look
		// up keys in an empty map.
		if (template != null && !template.copyItems().isEmpty()) {
			newModes = template.copyItems();
			if (this.currentCountA != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_A");
				// A currentCountA of 125 is written as the text "125", the same form
				// populateCounters parses back with Integer.parseInt.
				request.setFirstValue(String.valueOf(this.currentCountA));
				template.putItem(request);
			}
			if (this.currentCountB != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_B");
				request.setFirstValue(String.valueOf(this.currentCountB));
				template.putItem(request);
			}
			if (this.currentCountC != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_C");
				request.setFirstValue(String.valueOf(this.currentCountC));
				template.putItem(request);
			}
			if (this.currentCountD != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_D");
				request.setFirstValue(String.valueOf(this.currentCountD));
				template.putItem(request);
			}
			if (this.currentCountE != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_E");
				request.setFirstValue(String.valueOf(this.currentCountE));
				template.putItem(request);
			}
			if (this.currentCountHT != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_HT");
				request.setFirstValue(String.valueOf(this.currentCountHT));
				template.putItem(request);
			}
			if (this.currentCassette1 != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_CASSETTE1");
				request.setFirstValue(String.valueOf(this.currentCassette1));
				template.putItem(request);
			}
			if (this.currentCassette2 != -1) {
				MaintenanceRequest request = newModes.get("COUNTER_MAINTENANCE_COUNT_CASSETTE2");
				request.setFirstValue(String
						.valueOf(this.currentCassette2));
				template.putItem(request);
			}
			if (this.currentCassette3 != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_CASSETTE3");
				request.setFirstValue(String.valueOf(this.currentCassette3));
				template.putItem(request);
			}
			if (this.currentCassette4 != -1) {
				MaintenanceRequest request = newModes
						.get("COUNTER_MAINTENANCE_COUNT_CASSETTE4");
				request.setFirstValue(String.valueOf(this.currentCassette4));
				template.putItem(request);
			}
			if (this.currentCassette5 != -1) {
				MaintenanceRequest request = newModes.get("COUNTER_MAINTENANCE_COUNT_CASSETTE5");
				request.setFirstValue(String
						.valueOf(this.currentCassette5));
				template.putItem(request);
			}
			if (this.currentCassette6 != -1) {
				MaintenanceRequest request = newModes.get("COUNTER_MAINTENANCE_COUNT_CASSETTE6");
				request.setFirstValue(String
						.valueOf(this.currentCassette6));
				template.putItem(request);
			}
			if (this.currentCassette7 != -1) {
				MaintenanceRequest request = newModes.get("COUNTER_MAINTENANCE_COUNT_CASSETTE7");
				request.setFirstValue(String
						.valueOf(this.currentCassette7));
				template.putItem(request);
			}
		}
		// Stores the template back in the static field, where MModeListScreen reads it. If the
		// template was null, null is written back.
		MModeListScreen.savedTemplate = template;
	}
}
