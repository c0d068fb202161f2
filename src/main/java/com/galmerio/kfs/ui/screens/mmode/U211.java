/*
 * Edits the on/off inner job separator setting of a maintenance-mode template with a single
 * toggle. populateToggle reads the first id of the shared MModeListScreen request list, sets the
 * toggle from that request's first value, and installs a listener that records the pending value.
 * The changed flag decides whether saveChanges writes pendingValue into
 * MModeListScreen.savedTemplate on pause and on finish. dirty is returned to the caller as
 * IS_DIRTY.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U211 extends BaseScreen {
	private boolean dirty = false;
	/**
	 * changed decides whether anything is saved, while dirty is only reported; they are set
	 * together, and only changed is cleared, on the first load.
	 */
	private boolean changed = false;	
	private Vector<String> requestIds;
	private Map<String, MaintenanceRequest> modes;
	private ToolbarHelper permissions; 
	private CompoundButton toggle;
	/**
	 * originalValue is the first value of the loaded request; pendingValue is what saveChanges
	 * writes, and it stays null until populateToggle or the listener assigns it.
	 */
	private String originalValue;
	private String pendingValue;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_u211);   
		setTitle(R.string.MM_U211);
		this.permissions = new ToolbarHelper(this);
		this.permissions.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setPermissionManager(this);
		((TextView)this.findViewById(R.id.txtU211Desc)).setText(this.getString(R.string.MM_U211_NAME).toUpperCase(Locale.ENGLISH));
        this.toggle = (CompoundButton) findViewById(R.id.tglInnerJobSeparator);
        
        if (this.allRequiredPermissionsGranted() && com.galmerio.kfs.app.state.AppState.appContext != null) {
			populateToggle();
		} else {
			this.finish();
		}
	}
    
    @Override
    protected void onPause() {
    	if (changed) {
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
    	if (this.allRequiredPermissionsGranted()) {
	   		if (changed) {
	 			this.saveChanges();
	   		}
	   		
	   		Intent returnIntent = new Intent();
	   		returnIntent.putExtra("IS_DIRTY", this.dirty);
	  		if(this.getParent() == null) {
	  			this.setResult(RESULT_OK,returnIntent);
	  		}
	  		else {
	  			this.getParent().setResult(RESULT_OK,returnIntent);
	  		}
    	}
		// Unlike saving and setting the result, super.finish runs whether or not permissions are
		// granted.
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
			this.refreshDeviceStatus();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void refreshDeviceStatus () {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Dialog.questionMe(U211.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						modes = MModeListScreen.originalModes;
						populateToggle();
					}
				}, null);
			}
		});
	}
    
	private void populateToggle() {
		// Holds the toggle state before loading: empty on the first call, otherwise ON or OFF. On
		// the first call nothing is compared, so changed and dirty stay unset. After a reset they
		// are set only if the restored value differs from what the toggle showed, for example
		// toggle ON and original OFF.
		String value = new String();		
		this.requestIds = MModeListScreen.listOfRequestIDs;
		if (this.modes == null) {
			this.modes = MModeListScreen.modesToDisplay;
			this.changed = false;
		} else {
			value = this.toggle.isChecked() ? "ON" : "OFF";
		}		
		// Only the first id in the shared list is read, and it is used only if it is the job
		// separator setting.
		String id = this.requestIds.firstElement();
		MaintenanceRequest request = this.modes.get(id);
		if (id.equals("SETTING_ENHANCE_CONNECT_INNER_JOBSEPARATOR")) {
			this.originalValue = request.getFirstValue();
			if (this.originalValue != null) {
				if (this.originalValue.equals("ON")) {
					// On a reset the listener from the previous call is still attached, so
					// setChecked here also runs it.
					this.toggle.setChecked(true);
				} else { 
					this.toggle.setChecked(false);
				}
				if (!value.isEmpty() && !this.originalValue.equals(value)) {
					this.changed = true;
					this.dirty = true;
		    		this.pendingValue = this.originalValue;
				}
	    	}
		}
		// Switching back to the original value restores pendingValue but leaves changed set, so
		// the original value is written again on save.
		this.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if (isChecked) {
						if ("ON".equals(originalValue)) {
			    			pendingValue = originalValue;
						} else {
							changed = true;
				    		dirty = true;
			    			pendingValue = "ON";
						}						
					} else {
						if ("OFF".equals(originalValue)) {
			    			pendingValue = originalValue;
						} else {
							changed = true;
				    		dirty = true;
			    			pendingValue = "OFF";
						}
					}
			}
		});
	}
	
	/**
	 * Writes pendingValue onto the job separator item only when the template exists, has items and
	 * contains that id; the final assignment stores back the same reference that was read.
	 */
	private void saveChanges() {
    	Map<String, MaintenanceRequest> tmp = new HashMap<String, MaintenanceRequest>();
    	MaintenanceRequest2 request2 = MModeListScreen.savedTemplate;
    	if (request2 != null && !request2.copyItems().isEmpty()) {
        	tmp = request2.copyItems();  
        	if (tmp.get("SETTING_ENHANCE_CONNECT_INNER_JOBSEPARATOR")!= null) {
            	MaintenanceRequest item = tmp.get("SETTING_ENHANCE_CONNECT_INNER_JOBSEPARATOR");
				item.setFirstValue(this.pendingValue);
				request2.putItem(item);
	    	}
    	}
		MModeListScreen.savedTemplate = request2;	    
    }
     
}
