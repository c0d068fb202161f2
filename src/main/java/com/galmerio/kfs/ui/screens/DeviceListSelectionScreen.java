/*
 * Lets the user pick one device from a spinner shown inside a dialog, and hands the choice to
 * CreateFirmwareTaskScreen.deviceOwner when the screen finishes. onCreate loads the devices once
 * and builds a matching array of user names. Each onResume rebuilds the layout and dialog, and
 * each onPause stores the spinner position and dismisses the dialog. selectedPosition carries the
 * choice across these cycles and indexes both devices and deviceNames, which share the same order.
 */
package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.ui.components.Dialog;

import java.util.Vector;

public class DeviceListSelectionScreen extends BaseScreen {
    
    AlertDialog dialog;
    /**
     * Loaded in onCreate; exitDeviceSelection sets it to null so that finish publishes no device.
     */
    Vector<BugReport> devices;
    String[] deviceNames;    
    Spinner spinner;
    /**
     * Index into devices; it is restored into the spinner on each resume and read by
     * getSelectedDevice.
     */
    int selectedPosition;
    /**
     * The dialog wraps this view, and spinner is the view found inside it; both are replaced
     * together by refreshDeviceStatus.
     */
    View layoutView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().hide();
        
        refreshDeviceStatus();
        setPermissionManager(this);
        
        selectedPosition = 0;
        
        // Without permissions, devices and deviceNames stay null, so onResume shows no dialog and
        // getSelectedDevice returns null.
        if ( allRequiredPermissionsGranted() ) {
	        // Setup the list of devices
	        devices = MfpDeviceHandler.getInstance(this).getAllDevices();
	        deviceNames = new String[devices.size()];
	        for (int i = 0; i < devices.size(); i++) {
	        	BugReport dev = devices.elementAt(i);
	        	// deviceNames[i] belongs to devices[i], so a spinner position selects the device
	        	// at the same index.
	        	deviceNames[i] = dev.getUserName();
	        }    
        }
    }
    
    private void refreshDeviceStatus() {
        layoutView = getLayoutInflater().inflate(R.layout.layout_device_selection, null);        
        spinner = (Spinner)layoutView.findViewById(R.id.spnSerial);      // find the spinner in the custom layout
    }
    
    private void showDeviceDialog() {
        dialog = Dialog.createDialogForView(this, layoutView, null, R.string.STATUS_CONTINUE_BUTTON, R.string.STATUS_CANCEL_BUTTON,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueDeviceSelection();
            }
        },  
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDeviceSelection();
            }
        } );
        dialog.setOnKeyListener( new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Here dialog is the outer field, not the callback's argument; clearing it
                    // lets finish skip a second dismiss.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Back inside the dialog drops the choice, whereas onBackPressed on the screen
                    // itself keeps it.
                    exitDeviceSelection();
                    return true;
                }
                return false;
            }
        });
    
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if ( deviceNames == null || ! allRequiredPermissionsGranted() ) return;
        
        // A fresh view is inflated before each dialog is built, so the spinner filled below is the
        // one inside the dialog now shown.
        refreshDeviceStatus();
        showDeviceDialog();
        
        //fill data in the spinner
        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, deviceNames);
        spinner.setAdapter(adapter);
        // Restores the position saved in onPause, for example 2 if the third device was picked
        // before the screen was covered.
        spinner.setSelection( selectedPosition  );

        // set listener for Spinner 
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first device.
                selectedPosition = 0;
            }
        });   
    }
    
    @Override
    protected void onPause() {
        if (dialog != null && dialog.isShowing()) {
            // Read before dismissing, so the choice survives until the next onResume rebuilds the
            // spinner.
            selectedPosition = spinner.getSelectedItemPosition();
            dialog.dismiss();
            dialog = null;   
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    @Override
    public void finish() {
        // Runs on every exit path, so the static field receives either the chosen device or null
        // after exitDeviceSelection.
        CreateFirmwareTaskScreen.deviceOwner = getSelectedDevice();
        if (dialog != null) {
            dialog.dismiss();   
        }
        super.finish();
    }

    public BugReport getSelectedDevice() {
        // The list is null if it was never loaded or exitDeviceSelection cleared it; otherwise
        // selectedPosition stays in range because the spinner is filled from a name array of the
        // same length.
        if (devices == null || devices.isEmpty()) {
            return null;
        } else {
            //there should always be at least a single device selected.
            return devices.elementAt(selectedPosition);
        }
    }

    public void exitDeviceSelection() {
        devices = null;
        finish();
    }

    public void continueDeviceSelection() {
        finish();
    }
    
}
