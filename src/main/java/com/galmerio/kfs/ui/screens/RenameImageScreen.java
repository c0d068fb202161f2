/*
 * Shows a rename prompt for the static photo record, set before this activity opens, over an empty
 * layout, and finishes the activity when the user saves or cancels. onCreate and onResume each
 * inflate the rename view and build the dialog around it; onResume then fills in the current and
 * saved names and shows the dialog. onPause keeps the typed text and dismisses the dialog, so it
 * is rebuilt on return. The positive button runs rename, which picks the final name and the
 * overwrite flag; renamePhoto then writes the file, updates PhotoViewScreen's static fields and
 * exits on success.
 */
package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.TransferException;
import com.galmerio.kfs.ui.components.Dialog;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Renaming an image screen
 * 
 * renaming an image file screen using a prompt
 */
public class RenameImageScreen extends BaseScreen {

	/**
	 * The current photo we're renaming.
	 */
	public static FileRecord photo;

	AlertDialog promptDialog;
	AlertDialog renameDialog;
	View renameView;

	TextView currentNameText;
	EditText newNameInput;

	/**
	 * Typed name kept from onPause for the next onResume; it stays null until the first pause.
	 */
	private String savedNewName;

	// Set the max length of new name.
	// The actual max length may be larger than maxNameLength bytes,
	// e.g. the Japanese characters(3 bytes of each)
	int maxNameLength = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setPermissionManager(this);

		// Returns right after finish so that no views or dialog are built without permissions or
		// an app context.
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			finish();
			return;
		}

		getSupportActionBar().hide();
		// Must run before createRenameDialog, because the dialog wraps the renameView inflated
		// here.
		refreshDeviceStatus();
		setContentView(R.layout.layout_empty_activity);
		createRenameDialog();
	}

	private void refreshDeviceStatus() {

		LayoutInflater inflater = this.getLayoutInflater();
		renameView = inflater.inflate(R.layout.layout_rename_image, null);

		currentNameText = (TextView) renameView.findViewById(R.id.txtCurrentNameValue);
		newNameInput = (EditText) renameView.findViewById(R.id.txtNewNameValue);

		// Rejects characters that are not allowed in file names
		TextWatcher tw = new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				String strTemp = s.toString();
				int end = s.length();
				
				if (end > 0) {
					// Every character is checked; the first one found is deleted, which triggers
					// this watcher again with the shorter text.
					int index = -1;
					for (int i = 0; i < end && index < 0; i++) {
						if ("|\\?*<\":>/".indexOf(strTemp.charAt(i)) >= 0) {
							index = i;
						}
					}
					if (index >= 0) {
						// Deleting edits the Editable in place and re-enters this watcher, so
						// pasting "a*b?" takes two passes and leaves "ab".
						s.delete(index, index + 1);
						newNameInput.startAnimation(AnimationUtils.loadAnimation(RenameImageScreen.this,
								R.anim.shake));
					}
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		};
		
		newNameInput.addTextChangedListener(tw);
	}

	private void createRenameDialog() {

		renameDialog = Dialog.createDialogForView(this, renameView, null, R.string.RENAME_TITLE,
				R.string.STATUS_CANCEL_BUTTON, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit(null);
					}
				});

		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Set in onShow because the button only exists once the dialog is shown; replacing
				// its listener stops the automatic dismiss, so a rejected name leaves the dialog
				// open.
				renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rename(null);
					}
				});
			}
		});

		renameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exit(null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!allRequiredPermissionsGranted()) {
			return;
		}

		// With no photo set, no dialog is shown and the activity stays on its empty layout.
		if (photo != null) {
			refreshDeviceStatus();
			createRenameDialog();

			currentNameText.setText(photo.getFileName());
			newNameInput.setText(this.savedNewName);

			renameDialog.show();
		}
	}

	@Override
	protected void onPause() {

		if (renameDialog != null && renameDialog.isShowing()) {
			this.savedNewName = newNameInput.getText().toString();
			renameDialog.dismiss();
			// Cleared so that exit does not touch a dismissed dialog; onResume builds a fresh one.
			renameDialog = null;
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		exit(null);
	}

	public void rename(View view) {
		if (photo == null) {
			return;
		}

		String path = new File(photo.getPath()).getParent();
		// The old name is the text after the last '/', compared below against the new name.
		String oldPhotoName = photo.getPath().substring(photo.getPath().lastIndexOf('/') + 1);
		String newPhotoName = newNameInput.getText().toString().trim();

		File newFile = null;
		if (!newPhotoName.equals("")) {

			// The check is case-sensitive: "beach" becomes "beach.jpg", but "beach.JPG" becomes
			// "beach.JPG.jpg".
			if (!newPhotoName.endsWith(".jpg")) {
				newPhotoName += ".jpg";
			}
			newFile = new File(path + "/" + newPhotoName);
		}

		// An empty name is passed on to the handler as is.
		if (newFile == null) {
			renamePhoto(newPhotoName, false);
		} else if (newFile.exists()) {
			// If the new file name isn't the same as the old name,
			// then overwrite it. Otherwise, flag the input.
			if (FileHandler.containsFileNamed(new File(path), newPhotoName)) {
				// Entering the photo's own name is rejected with a shake and a selection; if
				// containsFileNamed is false, nothing happens and the dialog stays open.
				if (oldPhotoName.equals(newPhotoName)) {
					newNameInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
					newNameInput.selectAll();
				} else {
					renamePhoto(newPhotoName, true);
				}
			}
		} else {

			// Subtracting 4 leaves out ".jpg" and counts characters, not bytes: a 104-character
			// name passes (100), a 105-character one fails (101).
			if (newPhotoName.length() - 4 > maxNameLength) {
				newNameInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				newNameInput.selectAll();
			} else {
				renamePhoto(newPhotoName, false);
			}

		}
	}

	private void renamePhoto(String newName, boolean overwrite) {
		PhotoHandler handler = new PhotoHandler(this);
		try {
			// The name returned by writePhoto is handed to PhotoViewScreen; exit is reached only
			// if no exception is thrown.
			PhotoViewScreen.renamedPhotoName = handler.writePhoto(photo, newName, overwrite);
			exit(null);
		} catch (TransferException e) {
			// On failure the rename dialog stays open behind this prompt, so the user can try
			// another name.
			promptDialog =
					Dialog.promptMe(this, R.string.RENAME_ALREADY_EXIST_PROMPT, R.string.STATUS_OK_BUTTON, null);
			e.printStackTrace();
		} catch (IOException e) {
			promptDialog =
					Dialog.promptMe(this, R.string.STORING_FILE_ERROR, R.string.STATUS_OK_BUTTON, null);
			e.printStackTrace();
		}

		// Runs after success and failure alike, reloading the device's photos and sorting them by
		// timestamp for PhotoViewScreen.
		Vector<FileRecord> files = handler.getPhotos(PhotoViewScreen.device);
		ReportHandler.sortByTimestamp(files);
		PhotoViewScreen.photoList = files;
	}

	public void exit(View v) {
		// Both dialogs are null-checked, since onPause or an earlier exit may already have cleared
		// them.
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
			promptDialog = null;
		}

		if (renameDialog != null && renameDialog.isShowing()) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		this.finish();
	}
}
