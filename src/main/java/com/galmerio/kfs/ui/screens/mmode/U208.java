/*
 * Edits the deck paper size and the paper sizes of cassettes 3 through 7 for a maintenance-mode
 * template. onCreate loads the paper size option map once per row from SettingOptions.
 * populateSpinners then reads the shared MModeListScreen request list and modes, fills and
 * preselects each spinner whose id has a request, and shows its row. Each spinner's listener
 * records the chosen value. hasChanges compares chosen values with the values that were loaded,
 * and saveChanges writes every visible row back into MModeListScreen.savedTemplate on pause or
 * finish. The IS_DIRTY extra tells the caller whether any edit was ever detected.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.util.SettingOptions;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U208 extends BaseScreen {

    private ToolbarHelper permissions;
	private Spinner deckSpinner;
	private Spinner cassette3Spinner;
	private Spinner cassette4Spinner;
	private Spinner cassette5Spinner;
	private Spinner cassette6Spinner;
	private Spinner cassette7Spinner;
	/**
	 * Order of setting ids, taken again from MModeListScreen.listOfRequestIDs each time the
	 * spinners are populated.
	 */
	private Vector<String> requestIds;
	/**
	 * Null until the first populateSpinners call, which fills it from
	 * MModeListScreen.modesToDisplay; a confirmed reset replaces it with originalModes, and a
	 * non-null value is how populateSpinners tells a reset from the first load.
	 */
	private Map<String, MaintenanceRequest> modes;
	/**
	 * Set by hasChanges once any row differs and never cleared, so once true it is returned as
	 * IS_DIRTY for the rest of this screen's life.
	 */
	private boolean dirty = false;
	private TextView deckSizeLabel;
	private TextView cassette3Label;
	private TextView cassette4Label;
	private TextView cassette5Label;
	private TextView cassette6Label;
	private TextView cassette7Label;
	/**
	 * Each Source map is indexed by a stored paper size value and gives the label shown in the
	 * spinner; each Options map is indexed by that label in the item listeners to get back the
	 * value that is saved.
	 */
	private BiMap<String, String> deckSizeSource;
	private BiMap<String, String> deckSizeOptions;
	private BiMap<String, String> cassette3Source;
	private BiMap<String, String> cassette3Options;
	private BiMap<String, String> cassette4Source;
	private BiMap<String, String> cassette4Options;
	private BiMap<String, String> cassette5Source;
	private BiMap<String, String> cassette5Options;
	private BiMap<String, String> cassette6Source;
	private BiMap<String, String> cassette6Options;
	private BiMap<String, String> cassette7Source;
	private BiMap<String, String> cassette7Options;
	/**
	 * Current holds the value read from the request when the row was loaded and Selected the value
	 * last picked; they start equal, and a row whose Current is null is never counted as changed.
	 */
	private String deckSizeCurrent = null;
	private String deckSizeSelected = null;
	private String cassette3Current = null;
	private String cassette3Selected = null;
	private String cassette4Current = null;
	private String cassette4Selected = null;
	private String cassette5Current = null;
	private String cassette5Selected = null;
	private String cassette6Current = null;
	private String cassette6Selected = null;
	private String cassette7Current = null;
	private String cassette7Selected = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_u208);   
        setTitle(R.string.MM_U208);        
        this.permissions = new ToolbarHelper(this);
        this.permissions.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setPermissionManager(this);
        ((TextView)this.findViewById(R.id.txtU208Desc)).setText(this.getString(R.string.MM_U208_NAME).toUpperCase(Locale.ENGLISH));
        this.deckSpinner = (Spinner) findViewById(R.id.spnDeckPaperSize);
        this.cassette3Spinner = (Spinner) findViewById(R.id.spnCassette3);
        this.cassette4Spinner = (Spinner) findViewById(R.id.spnCassette4);
        this.cassette5Spinner = (Spinner) findViewById(R.id.spnCassette5);
        this.cassette6Spinner = (Spinner) findViewById(R.id.spnCassette6);
        this.cassette7Spinner = (Spinner) findViewById(R.id.spnCassette7);
        
        this.deckSizeLabel = (TextView) findViewById(R.id.txtDeckPaperSize);
        this.cassette3Label = (TextView) findViewById(R.id.txtCassette3);
        this.cassette4Label = (TextView) findViewById(R.id.txtCassette4);
        this.cassette5Label = (TextView) findViewById(R.id.txtCassette5);
        this.cassette6Label = (TextView) findViewById(R.id.txtCassette6);
        this.cassette7Label = (TextView) findViewById(R.id.txtCassette7);
        
        // Without the required permissions or an application context nothing is loaded and the
        // screen asks to close.
        if (this.allRequiredPermissionsGranted() && com.galmerio.kfs.app.state.AppState.appContext != null) {
        	this.deckSizeSource = HashBiMap.create();
        	this.deckSizeSource = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	this.cassette3Source = HashBiMap.create();
        	this.cassette3Source = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	this.cassette4Source = HashBiMap.create();
        	this.cassette4Source = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	this.cassette5Source = HashBiMap.create();
        	this.cassette5Source = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	this.cassette6Source = HashBiMap.create();
        	this.cassette6Source = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	this.cassette7Source = HashBiMap.create();
        	this.cassette7Source = SettingOptions.getInstance(this).getOptions("SETTING_DECK_PAPER_SIZE");
        	// The Options maps are derived only after every source is loaded, because the item
        	// listeners look up the selected label in them.
        	this.deckSizeOptions = this.deckSizeSource.inverse();
        	this.cassette3Options = this.cassette3Source.inverse();
        	this.cassette4Options = this.cassette4Source.inverse();
        	this.cassette5Options = this.cassette5Source.inverse();
        	this.cassette6Options = this.cassette6Source.inverse();
        	this.cassette7Options = this.cassette7Source.inverse();
        	// Must run after the spinners, labels and option maps above are assigned, since it
        	// dereferences all of them.
        	this.populateSpinners();
        } else {
        	this.finish();
        }
    }
    
    @Override
    protected void onPause() {
        // Pending selections are pushed into the shared template whenever the screen loses focus,
        // not only when it closes.
        if (this.hasChanges()) {
        	this.saveChanges();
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
    	// Saving and setting the result happen only when the required permissions are granted.
    	if (this.allRequiredPermissionsGranted()) {
    		if (this.hasChanges()) {
       		 	this.saveChanges();
    		}
    		Intent returnIntent = new Intent();
    		// IS_DIRTY tells the caller whether hasChanges found a difference at any point while
    		// this screen was open.
    		returnIntent.putExtra("IS_DIRTY", this.dirty);
    		// When this activity runs inside a parent activity, the result is set on the parent so
    		// that the caller receives it.
    		if(this.getParent() == null) {
    			this.setResult(RESULT_OK,returnIntent);
    		}
    		else {
    			this.getParent().setResult(RESULT_OK,returnIntent);
    		}
    	}
    	super.finish();
	}
    
    public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.menu_reset_only, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reset:
			// Reset does not act at once; it first asks for confirmation.
			this.refreshDeviceStatus();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
	/**
	 * Shows a confirmation dialog on the UI thread. On confirm, modes becomes
	 * MModeListScreen.originalModes and the spinners are rebuilt from it, which also resets every
	 * Current and Selected value. Cancel has no listener, so it changes nothing.
	 */
	private void refreshDeviceStatus () {		
		this.runOnUiThread(new Runnable() {
			public void run() {
				Dialog.questionMe(U208.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						modes = MModeListScreen.originalModes;
						populateSpinners();
					}
				}, null);
			}
		});
	}
	
	/**
	 * Maps the label at the chosen position back through deckSizeOptions, so deckSizeSelected
	 * holds the same kind of value as deckSizeCurrent for hasChanges to compare.
	 */
	AdapterView.OnItemSelectedListener onDeckSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
	    	deckSizeSelected = deckSizeOptions.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Same label-to-value mapping as onDeckSelected, for cassette 3.
	 */
	AdapterView.OnItemSelectedListener onCassette3Selected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
			cassette3Selected = cassette3Options.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Same label-to-value mapping for cassette 4.
	 */
	AdapterView.OnItemSelectedListener onCassette4Selected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
			cassette4Selected = cassette4Options.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Same label-to-value mapping for cassette 5.
	 */
	AdapterView.OnItemSelectedListener onCassette5Selected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
			cassette5Selected = cassette5Options.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Same label-to-value mapping for cassette 6.
	 */
	AdapterView.OnItemSelectedListener onCassette6Selected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
			cassette6Selected = cassette6Options.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Same label-to-value mapping for cassette 7.
	 */
	AdapterView.OnItemSelectedListener onCassette7Selected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selectedItem = (String) parent.getItemAtPosition(position);
			cassette7Selected = cassette7Options.get(selectedItem);
		}

		public void onNothingSelected(AdapterView<?> parent) {					
		}
	};

	/**
	 * Goes through the ids in list order and looks up each request in modes. A recognised id with
	 * a request fills its spinner with the labels of the request's valid paper sizes, preselects
	 * the label of its first value, attaches the row's listener and picks that row to be shown.
	 */
	private void populateSpinners() {
		String deckSize = null;
		String cassette3 = null;
		String cassette4 = null;
		String cassette5 = null;
		String cassette6 = null;
		String cassette7 = null;
		TextView label = null;
		Spinner spinner = null;
		// Becomes true on every call after the first, and only the reset dialog makes such a call.
		Boolean isReset = false;
		this.requestIds = MModeListScreen.listOfRequestIDs;
		if (this.modes == null) {
			this.modes = MModeListScreen.modesToDisplay;
		} else {
			isReset = true;
		}
		for (int i = 0; i< this.requestIds.size(); i++) {
			String id = this.requestIds.get(i);
			// A null request, or an id not handled below, skips every branch; label and spinner
			// then still hold the previous match, so showRow just shows that row again.
			MaintenanceRequest request = this.modes.get(id);

			// Deck paper size
			if (id.equals("SETTING_DECK_PAPER_SIZE") && request != null) {
				deckSize = request.getFirstValue();
				this.deckSizeCurrent = deckSize;
				this.deckSizeSelected = this.deckSizeCurrent;
				label = this.deckSizeLabel;
				spinner = this.deckSpinner;
				for (ParameterInfo info : request.getParameters()) {
					// Only a parameter typed ENUM_PAPER_SIZE_TYPE, in any letter case, builds the
					// spinner; without one the row is still shown, but with no adapter.
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							// Each valid enum member becomes one display label, so a label's
							// adapter position equals the member's index in getValidEnumMembers.
							paperSizes.add(deckSizeSource.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.deckSpinner.setAdapter(adapter);
						// Preselects the label of the loaded value, so the row opens showing the
						// value the request holds.
						this.deckSpinner.setSelection((adapter.getPosition(this.deckSizeSource.get(this.deckSizeCurrent))));
						this.deckSpinner.setOnItemSelectedListener(onDeckSelected);
					}
				}
			// Cassette 3 paper size
			} else if (id.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE3") && request != null) {
				cassette3 = request.getFirstValue();
				this.cassette3Current = cassette3;
				this.cassette3Selected = this.cassette3Current;
				label = this.cassette3Label;
				spinner = this.cassette3Spinner;
				for (ParameterInfo info : request.getParameters()) {
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							paperSizes.add(cassette3Source.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.cassette3Spinner.setAdapter(adapter);
						this.cassette3Spinner.setSelection((adapter.getPosition(this.cassette3Source.get(this.cassette3Current))));
						this.cassette3Spinner.setOnItemSelectedListener(onCassette3Selected);
					}
				}
			// Cassette 4 paper size
			} else if (id.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE4") && request != null) {
				cassette4 = request.getFirstValue();
				this.cassette4Current = cassette4;
				this.cassette4Selected = this.cassette4Current;
				label = this.cassette4Label;
				spinner = this.cassette4Spinner;
				for (ParameterInfo info : request.getParameters()) {
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							paperSizes.add(cassette4Source.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.cassette4Spinner.setAdapter(adapter);
						this.cassette4Spinner.setSelection((adapter.getPosition(this.cassette4Source.get(this.cassette4Current))));
						this.cassette4Spinner.setOnItemSelectedListener(onCassette4Selected);
					}
				}
			// Cassette 5 paper size
			} else if (id.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE5") && request != null) {
				cassette5 = request.getFirstValue();
				this.cassette5Current = cassette5;
				this.cassette5Selected = this.cassette5Current;
				label = this.cassette5Label;
				spinner = this.cassette5Spinner;
				for (ParameterInfo info : request.getParameters()) {
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							paperSizes.add(cassette5Source.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.cassette5Spinner.setAdapter(adapter);
						this.cassette5Spinner.setSelection((adapter.getPosition(this.cassette5Source.get(this.cassette5Current))));
						this.cassette5Spinner.setOnItemSelectedListener(onCassette5Selected);
					}
				}
			// Cassette 6 paper size
			} else if (id.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE6") && request != null) {
				cassette6 = request.getFirstValue();
				this.cassette6Current = cassette6;
				this.cassette6Selected = this.cassette6Current;
				label = this.cassette6Label;
				spinner = this.cassette6Spinner;
				for (ParameterInfo info : request.getParameters()) {
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							paperSizes.add(deckSizeSource.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.cassette6Spinner.setAdapter(adapter);
						this.cassette6Spinner.setSelection((adapter.getPosition(this.cassette6Source.get(this.cassette6Current))));
						this.cassette6Spinner.setOnItemSelectedListener(onCassette6Selected);
					}
				}
			// Cassette 7 paper size
			} else if (id.equals("SETTING_PAPER_SIZE_SETTING_CASSETTE7") && request != null) {
				cassette7 = request.getFirstValue();
				this.cassette7Current = cassette7;
				this.cassette7Selected = this.cassette7Current;
				label = this.cassette7Label;
				spinner = this.cassette7Spinner;
				for (ParameterInfo info : request.getParameters()) {
					if (info.getParameterType().equalsIgnoreCase("ENUM_PAPER_SIZE_TYPE")) {
						Vector<String> paperSizes = new Vector<String>();			
						for (String paperSize : info.getValidEnumMembers()) {
							paperSizes.add(cassette7Source.get(paperSize));
						}				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, paperSizes);
						this.cassette7Spinner.setAdapter(adapter);
						this.cassette7Spinner.setSelection((adapter.getPosition(this.cassette7Source.get(this.cassette7Current))));
						this.cassette7Spinner.setOnItemSelectedListener(onCassette7Selected);
					}
				}
			}
			// Runs once per id; before any id has matched, label and spinner are null and showRow
			// does nothing.
			this.showRow(label, spinner);
		}
		// After a reset the Current values are replaced with this pass's locals, so any row whose
		// id had no request in originalModes gets null, and hasChanges then skips that row.
		if (isReset) {
			this.deckSizeCurrent = deckSize;			
			this.cassette3Current = cassette3;
			this.cassette4Current = cassette4;
			this.cassette5Current = cassette5;
			this.cassette6Current = cassette6;
			this.cassette7Current = cassette7;
		}
	}

	/**
	 * The visibility set here is what saveChanges later uses to decide which rows to write.
	 */
	private void showRow(TextView label, ViewGroup row) {
		if (label == null || row == null)
			return;
		label.setVisibility(View.VISIBLE);
		row.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Checks rows in a fixed order and stops at the first whose Selected differs from a non-null
	 * Current. For example, if the deck is unchanged and cassette 4 moved from one size to
	 * another, it returns true at the cassette 4 branch. Any true result also latches dirty.
	 */
	private boolean hasChanges() {
    	boolean hasChanges = false;
    	if (this.deckSizeCurrent != null && !this.deckSizeCurrent.equals(this.deckSizeSelected)) {
    		this.dirty = true;
    		hasChanges = true;
    	} else if (this.cassette3Current != null && !this.cassette3Current.equals(this.cassette3Selected)) {
    		this.dirty = true;
    		hasChanges = true;
    	} else if (this.cassette4Current != null && !this.cassette4Current.equals(this.cassette4Selected)) {
    		this.dirty = true;
    		hasChanges = true;
    	} else if (this.cassette5Current != null && !this.cassette5Current.equals(this.cassette5Selected)) {
    		this.dirty = true;
    		hasChanges = true;
    	} else if (this.cassette6Current != null && !this.cassette6Current.equals(this.cassette6Selected)) {
    		this.dirty = true;
    		hasChanges = true;
    	} else if (this.cassette7Current != null && !this.cassette7Current.equals(this.cassette7Selected)) {
    		this.dirty = true;
    		hasChanges = true;
    	}
    	return hasChanges;
    }
    
    /**
     * Does nothing unless the shared template exists and has items. Every visible row, changed or
     * not, has its selected value set with setFirstValue on the item read from the map returned by
     * copyItems, and that item is stored back with putItem.
     */
    private void saveChanges() {
    	Map<String, MaintenanceRequest> tmp = new HashMap<String, MaintenanceRequest>();
    	if (MModeListScreen.savedTemplate != null && !MModeListScreen.savedTemplate.copyItems().isEmpty()) {
        	tmp = MModeListScreen.savedTemplate.copyItems();  
        	MaintenanceRequest item = null;
	    	// Visibility stands for "this row was loaded", since showRow is the only code in this
	    	// class that makes a row visible.
	    	if (this.deckSpinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_DECK_PAPER_SIZE");
				item.setFirstValue(this.deckSizeSelected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
	    	if (this.cassette3Spinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_PAPER_SIZE_SETTING_CASSETTE3");
				item.setFirstValue(this.cassette3Selected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
	    	if (this.cassette4Spinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_PAPER_SIZE_SETTING_CASSETTE4");
				item.setFirstValue(this.cassette4Selected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
	    	if (this.cassette5Spinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_PAPER_SIZE_SETTING_CASSETTE5");
				item.setFirstValue(this.cassette5Selected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
	    	if (this.cassette6Spinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_PAPER_SIZE_SETTING_CASSETTE6");
				item.setFirstValue(this.cassette6Selected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
	    	if (this.cassette7Spinner.getVisibility() == View.VISIBLE) {
	        	item = tmp.get("SETTING_PAPER_SIZE_SETTING_CASSETTE7");
				item.setFirstValue(this.cassette7Selected);
				MModeListScreen.savedTemplate.putItem(item);
	    	}
        }
    }
}
