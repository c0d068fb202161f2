/*
 * Lists the XML setting files stored for the model named in the SELECTED_MODEL intent extra and
 * lets the user load one. A tap reads the file's attributes on a worker thread, fills a details
 * view on the UI thread and shows it in a dialog. Confirming loads the full request on another
 * worker thread, publishes it through MModeListScreen.loadedTemplate, reports RESULT_OK with an
 * empty intent and closes. A progress dialog covers each background load.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.database.SettingFiles;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.model.FileAttributes;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.ui.components.ConfigurationListAdapter;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

public class LoadConfigurationScreen extends BaseScreen implements AdapterView.OnItemClickListener, Serializable {

	/**
	 * Paired with the Serializable declaration; writeObject and readObject below only call the
	 * default mechanism.
	 */
	private static final long serialVersionUID = 6720811094263123336L;
	// Globals
	private MultiSelectListView fileListView;
	protected ConfigurationListAdapter listAdapter;
	private Context context = this;
	/**
	 * Starts empty and is replaced in onCreate by the list returned for the selected model.
	 */
	private Vector<File> settingFiles = new Vector<File>();
	private File selectedFile;
	/**
	 * Request loaded on confirmation and also handed to MModeListScreen.loadedTemplate.
	 */
	private MaintenanceRequest2 session;
	
	// Dialogs
	private AlertDialog detailsDialog;
	private ToolbarHelper helper;
	
	/**
     * Called when activity is first created.
     * Creates GUI elements and view instances.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // init
        setContentView(R.layout.layout_setting_file_list);
        setTitle(R.string.MM_TITLE_LOAD_FILE);
		helper = new ToolbarHelper( LoadConfigurationScreen.this); 
        helper.setupToolbar();    
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // check permissions
        setPermissionManager(this);
        if (!allRequiredPermissionsGranted()) {

        	// Without permissions the method returns before the list and adapter are created,
        	// leaving only the layout and toolbar.
        	return;
        }
        
        // get selected model from previous screen
        Intent data = getIntent();
        String selectedModel = data.getStringExtra("SELECTED_MODEL");
        
		// create list adapter
        fileListView = (MultiSelectListView) findViewById(R.id.listView);
        // Multi-select is turned off and single choice is set, so each tap opens the details of
        // exactly one file.
        listAdapter = new ConfigurationListAdapter(this, fileListView, null);
        listAdapter.setMultiSelectSupport(false);
        fileListView.setEmptyView(findViewById(R.id.emptyView));
    	fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	fileListView.setOnItemClickListener(this);
        fileListView.setAdapter(listAdapter);
        // Loaded before refreshDeviceStatus, which sorts the list and passes it to the adapter.
        settingFiles = SettingFiles.getInstance(context).listXmlFiles(selectedModel);
        refreshDeviceStatus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
     * Sorts the setting files and shows them in the list.
     */
	private void refreshDeviceStatus() {

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

		        // Sorts in place by File's natural order (the pathname), so settingFiles itself is
		        // reordered.
		        Collections.sort(settingFiles);
		        listAdapter.setFiles(settingFiles);
		        listAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The list item is the File itself. It is kept in selectedFile, and the options menu is
		// rebuilt.
		selectedFile = (File)(fileListView.getItemAtPosition(position));
		showFileDetails(selectedFile);
		supportInvalidateOptionsMenu();
    }
	
	private void showFileDetails(final File file) {
		
		showProgress();
		// The template is loaded on a background thread, so the UI stays responsive while it is
		// read; the details view is then built on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
		// Reads only the template's attributes (model, name, date, user, description) for the
		// details view.
		final FileAttributes fileAttributes = MaintenanceRequest2.loadTemplate(context, file.getAbsolutePath());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
		final View fileDetails = getLayoutInflater().inflate(R.layout.layout_setting_file_details, null);
	    TextView model = (TextView)fileDetails.findViewById(R.id.txtModel);
	    TextView settingFileName = (TextView)fileDetails.findViewById(R.id.txtSettingFile);
	    TextView modifiedDate = (TextView)fileDetails.findViewById(R.id.txtDate);
	    TextView modifiedBy = (TextView)fileDetails.findViewById(R.id.txtModifiedBy);
	    TextView description = (TextView)fileDetails.findViewById(R.id.txtDescription);
	    
	    model.setText(fileAttributes.getModel());
	    settingFileName.setText(fileAttributes.getFileName());
	    modifiedDate.setText(DeviceInfo.formatDate(fileAttributes.getDate(), context));
	    modifiedBy.setText(fileAttributes.getUsername());
	    description.setText(fileAttributes.getDescription());
	    
	    // Already on the UI thread here, so runOnUiThread runs this at once and the dialog is
	    // built from the filled details view.
	    runOnUiThread(new Runnable() {

			@Override
			public void run() {

				detailsDialog = Dialog.createDialogForView(context, fileDetails, R.string.MM_TITLE_CONFIGURATION_DETAILS, R.string.MM_BUTTON_LOAD_FILE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    showProgress();
						new Thread(new Runnable() {

							@Override
							public void run() {
								Intent data=new Intent();
								// The full request is loaded only after confirmation, still off
								// the UI thread, and stored statically in
								// MModeListScreen.loadedTemplate; the result intent carries no
								// extras.
								session=MaintenanceRequest2.loadRequest(context,file.getAbsolutePath());
								MModeListScreen.loadedTemplate=session;
								// When the screen is embedded in a parent activity, the result is
								// set on the parent instead.
								if(getParent()==null){
									setResult(Activity.RESULT_OK,data);
								} else {
									getParent().setResult(Activity.RESULT_OK,data);
								}
								hideProgress();
								finish();
							}
						}).start();
					}
				});

				detailsDialog.show();	
			}
	    });
		// This runs right after the details dialog is shown, so the progress dialog is closed
		// before the user confirms.
		hideProgress();
		fileListView.unselectAll();
			}
		});
			}
		}).start();
	}
	
	/**
	 * Both progress helpers post to the UI thread, so the worker threads above can call them.
	 */
	private void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Dialog.dismissProgressDialog();

			}
		});
	}
	
	private void showProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showProgressDialog(LoadConfigurationScreen.this, "");
			}
		});
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			   // The toolbar's up arrow closes the screen without setting a result.
			   finish();
			   return true;
		   default:
			   return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Custom serialization hooks that keep the default behaviour.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }
}
