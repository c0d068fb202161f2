/*
 * Captures a photo with the system camera, then asks for a file name and, optionally, a target
 * device before storing the photo. onCreate checks prerequisites, inflates the save form and loads
 * the device names. The first onResume launches the camera. Once the camera returns OK, the next
 * onResume builds and shows the save dialog. onPause copies the typed name and spinner position
 * into fields, because each later onResume inflates a fresh form. Save hands the captured file to
 * PhotoHandler and finishes; discard deletes the file and finishes.
 */
package com.galmerio.kfs.ui.screens;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.components.Dialog;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class ImageSaveScreen extends BaseScreen {

	// Globals
	private View imageSaveView;
	private Spinner serialSpinner;
	private EditText nameField;
	private TextView serialLabel;
	/**
	 * Loaded once in onCreate. deviceNames holds the user names at the same indices, feeding both
	 * the spinner and the name match in save.
	 */
	private Vector<BugReport> devices;
	private String[] deviceNames;
	/**
	 * Generated in launchCamera before the camera starts; save and the discard dialog both use
	 * this path.
	 */
	private String capturedPath;
	/**
	 * Static, so one value is shared by every instance. Each onResume and save reads it to decide
	 * whether the spinner is shown and consulted.
	 */
	public static boolean allowDeviceSelect = false;
	private int selectedSerialIndex;
	private String savedName;
	/**
	 * True only between onCreate and the first onResume, which uses it to launch the camera
	 * instead of showing the save dialog.
	 */
	private boolean pendingInit;
	/**
	 * Limit on the name length without the four characters of the .jpg suffix, checked in save.
	 */
	private int maxNameLength = 100;
	
	// Dialogs
	private AlertDialog saveDialog, discardDialog;

	

	/**
     * Called when activity is first created.
     * Creates GUI elements and view instances.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setPermissionManager(this);

        // check permissions
        if (!allRequiredPermissionsGranted()) {

        	// Without the required permissions or an app context, the screen closes before any
        	// view or device list is set up.
        	finish();
        	return;
        }
        if (AppState.appContext == null) {

        	finish();
        	return;
        }	
		
        this.getSupportActionBar().hide();
		setContentView(R.layout.layout_empty_activity);
        FrameLayout layout = new FrameLayout(this);
        
        // Inflates the form and attaches the character filter; onResume repeats this, so every
        // save dialog gets fresh views.
        refreshDeviceStatus();
        
        MfpDeviceHandler mfpHandler = MfpDeviceHandler.getInstance(this);
		devices = mfpHandler.getAllDevices();
		deviceNames = new String[devices.size()];
		for (int i = 0; i < devices.size(); i++) {

			BugReport deviceInfo = devices.elementAt(i);
		    // deviceNames[i] mirrors devices[i]. The spinner shows these names, and save maps the
		    // chosen name back to a device.
		    deviceNames[i] = deviceInfo.getUserName();
		}
  
        pendingInit = true;
	}

	private void refreshDeviceStatus() {

		// initialize UI elements
        imageSaveView = getLayoutInflater().inflate(R.layout.layout_image_save, null);
        serialSpinner = (Spinner) imageSaveView.findViewById(R.id.spnSerial);
        nameField = (EditText) imageSaveView.findViewById(R.id.txtNameValue);
        serialLabel = (TextView) imageSaveView.findViewById(R.id.txtSerial);
        
        // create listener for invalid characters
        TextWatcher watcher = new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		    	
		    	String entry = s.toString();
		    	int length = s.length();
		    	// Every character is checked, so a forbidden character pasted in the middle of a
		    	// longer string is removed as well.
		    	if (length > 0) {
		    		
		    		// The characters in this string are refused in a file name; deleting the first
		    		// one found triggers this watcher again with the shorter text.
		    		int index = -1;
		    		for (int i = 0; i < length && index < 0; i++) {
		    			// For "a?b" the loop stops with index 1, so the ? is deleted and the field
		    			// shakes.
		    			if ("|\\?*<\":>/".indexOf(entry.charAt(i)) >= 0) {
		    				index = i;
		    			}
		    		}
		        	if (index >= 0) {
		        		
		        		s.delete(index, index+1);
		        		Animation shake = AnimationUtils.loadAnimation(ImageSaveScreen.this, R.anim.shake);
		    	        nameField.startAnimation(shake);
		        	}
		        }
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    	// not used
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
		    	// not used
		    }
		};
        nameField.addTextChangedListener(watcher);
	}
	
	/**
     * Called when activity is to be shown; on first display launches
     * the camera, afterwards shows the save dialog.
     */
	@Override
	protected void onResume() {

		super.onResume();

        // check permissions
        if (!allRequiredPermissionsGranted()) {

        	return;
        }
        
		// check if this is first display since being created
        if (pendingInit) {
        	
        	pendingInit = false;
        	// With no devices there is nowhere to store the photo, so the user is told, and the
        	// screen closes on OK.
        	if (devices.isEmpty() == true) {

				Dialog.promptMe(ImageSaveScreen.this, R.string.DEVICES_NOT_FOUND, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ImageSaveScreen.this.finish();
					}
				});
        	}
        	else {
        		
				// wait one animation tick
				try {

					Thread.sleep(65);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
				// check optional permissions
				if (areOptionalPermissionsGranted(Manifest.permission.CAMERA)) {

					// launch camera
					launchCamera();
				}
        	}
        }
        else {

        	refreshDeviceStatus(); // update the text fields in case the saved values changed.
        	// Restores the name kept by onPause into the newly inflated field.
        	nameField.setText(savedName);
        	
			// create dialog
        	saveDialog = Dialog.createDialogForView(this, imageSaveView, null, R.string.STATUS_SAVE_BUTTON, R.string.STATUS_CANCEL_BUTTON, null, null);
        	saveDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                	AlertDialog alertDialog = (AlertDialog)dialog;
                	Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                	Button exitButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                	// Replacing the button listeners after the dialog is shown makes a click call
                	// save or exit directly, so a refused save (existing file, name too long)
                	// leaves the dialog open.
                	saveButton.setOnClickListener(new View.OnClickListener() {
                		
                		@Override
                		public void onClick(View v) {

							ImageSaveScreen.this.save(null);
                		}
                	});
                	
                	exitButton.setOnClickListener(new View.OnClickListener() {
                		
                		@Override
                		public void onClick(View v) {
                			
							ImageSaveScreen.this.exit(null);
                		}
                	});
                }
            });
        	saveDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                	if (keyCode == KeyEvent.KEYCODE_BACK) {

                    	// Pressing back while the discard question is already up does not stack a
                    	// second one.
                    	if (discardDialog == null || !discardDialog.isShowing()) {

                    		ImageSaveScreen.this.confirmDiscard();
                    	}
                    	// Returning true consumes the key, so back never dismisses the save dialog
                    	// itself; SEARCH is swallowed the same way.
                    	return true;
                	} 
                	else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

                		return true;
                	} 
                	return false;
                }
            });
            saveDialog.show();
			
			// reconfigure serial spinner
            if (allowDeviceSelect) {

    			serialLabel.setVisibility(View.VISIBLE);
    			serialSpinner.setVisibility(View.VISIBLE);
    			final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, deviceNames);
    			serialSpinner.setAdapter(spinnerAdapter);
    			// Restores the position saved by onPause; it is 0 for the first dialog.
    			serialSpinner.setSelection(selectedSerialIndex);
            }
            else {

    			serialLabel.setVisibility(View.GONE);
    			serialSpinner.setVisibility(View.GONE);
            }
        }
	}

	@Override
	protected void onPause() {

		// save settings and dismiss dialog if it is showing
		if ((saveDialog != null) && saveDialog.isShowing()) { 

			// The form and dialog are rebuilt on the next onResume, so the name and spinner
			// position must be copied out before dismissing.
			savedName = nameField.getText().toString();
			selectedSerialIndex = serialSpinner.getSelectedItemPosition();
			saveDialog.dismiss();
			saveDialog = null;		
		}
		
		// dismiss discard dialog if it is showing
        if ((discardDialog != null) && discardDialog.isShowing()) { 
        	
        	discardDialog.dismiss(); 
        	discardDialog = null;
        }		
		
		super.onPause();
	}

	/**
     * Called when the activity is no longer visible
     */
	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
     * Event handler for exit button click.
     * 
     * @param view The view calling this method
     */
	public void exit(View view) {

		confirmDiscard();
	}
	
	/**
     * Event handler for save button click.
     * 
     * @param view The view calling this method
     */
	public void save(View view) {

		if (devices == null || devices.isEmpty() == true) return;

		// Without device selection the photo goes to AppState.lastItem.
		BugReport targetDevice = AppState.lastItem;
		if (allowDeviceSelect == true) {
			
			for (BugReport deviceInfo : devices) {
				
				String name = serialSpinner.getSelectedItem().toString();
				// The first device whose user name equals the spinner text wins, so devices
				// sharing a name resolve to the earliest one.
				if (deviceInfo.getUserName().equals(name) == true) {
					
					targetDevice = deviceInfo;
					break;
				}
			}
		}

		// check for valid name
		String settingsFilePath = targetDevice.getContactInfo();
		File settingsFile = new File(settingsFilePath);
		// The photo folder sits beside the device's settings file: a contact-info path
		// /d/settings.xml with the name shot gives /d/photos/shot.jpg.
		String settingsBasePath = settingsFile.getParent();
		String tempName = nameField.getText().toString().trim();
		String name;
		File target;
		if (!tempName.equals("")) {

			name = tempName;
			// The suffix check is case-sensitive, so shot.JPG becomes shot.JPG.jpg.
			if (name.endsWith(".jpg") == false) {

				name += ".jpg";
			}
			target = new File(settingsBasePath + "/photos/" + name);
		}
		else {

			target = null;
			name = "";
		}
		
		// save photo
		if (target == null) {

			// An empty name is passed on as "" without the existence or length checks.
			PhotoHandler photoHandler = new PhotoHandler(this);
			photoHandler.savePhoto(capturedPath, name, targetDevice);
			finish();
		}
		else if (target.exists() == true) {

			Dialog.promptMe(this, R.string.RENAME_ALREADY_EXIST_PROMPT, R.string.STATUS_OK_BUTTON, null);
		}
		else if (name.length() - 4 > maxNameLength) {

			// With maxNameLength 100, a 104-character name including .jpg passes (100) and a
			// 105-character one is refused (101). The field shakes and its text is selected for
			// retyping.
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
	        nameField.startAnimation(shake);
	        nameField.selectAll();			
		}
		else {

			PhotoHandler photoHandler = new PhotoHandler(this);
			photoHandler.savePhoto(capturedPath, name, targetDevice);
			finish();
		}		
	}
	
	/**
	 * Sends an intent to launch the system camera. 
	 */
	private void launchCamera() {

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PhotoHandler photoHandler = new PhotoHandler(this);
	    // The path is stored before the camera starts, so onActivityResult, save and discard all
	    // refer to the file the camera writes.
	    capturedPath = photoHandler.newPhotoPath();
	    Uri uri = Uri.fromFile(new File(capturedPath));

	    i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	    // Request code 100 is the one matched in onActivityResult.
	    startActivityForResult(i, 100);
	}
	
	/**
	 * Shows an alert dialog asking the user for confirmation to discard the captured image. 
	 */
	private void confirmDiscard() {

		// Posted to the UI thread because it creates and shows a dialog. The cancel button is
		// given no listener.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Keeping the dialog in discardDialog lets the back-key handler avoid duplicates
				// and lets onPause dismiss it.
				discardDialog = Dialog.questionMe(ImageSaveScreen.this, R.string.CAMERA_PICTURE_NOT_SAVED, R.string.STATUS_DISCARD_BUTTON, R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	
				    	// delete the photo
				    	FileHandler.deleteFile(ImageSaveScreen.this, capturedPath);
				    	
				        // close the screen
						finish();
				    }
				}, null);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 100:
				
				// A cancelled or failed capture closes the screen. On RESULT_OK, the following
				// onResume shows the save dialog, since pendingInit is already false.
				if (resultCode != RESULT_OK) {
					
					finish();
				}
	            break;				
			default:
				
	            break;
		}
	}
}
