/*
 * Shows SnapshotSettingsFragment as the whole screen content, but only when all required
 * permissions are granted and AppState.appContext is set; otherwise the activity closes at once.
 * Back and the home item both go through the fragment's saveSnapshotSetting, as
 * SnapshotSettingScreen does with its own checkboxes.
 */
package com.galmerio.kfs.ui.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnapshotSettingsFragment;

public class SnapshotSettingsActivity extends BaseScreen{

    private SnapshotSettingsFragment settingsFragment;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setPermissionManager(this);

		if( allRequiredPermissionsGranted() && AppState.appContext != null ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setContentView(R.layout.layout_empty_activity);

			settingsFragment = new SnapshotSettingsFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
		}
		else finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:{
				// Routed through onBackPressed so the home item gets the same save check.
				onBackPressed();
				return true;
			}
			default:{
				return super.onOptionsItemSelected(menuItem);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// A true result is treated as "nothing selected": the no-report prompt is shown and the
		// activity stays open; false finishes it.
		if(settingsFragment.saveSnapshotSetting()){
			Dialog.promptMe(this, R.string.SNAPSHOT_SETTINGS_NO_REPORT, R.string.STATUS_OK_BUTTON, null);
		} else {
			finish();
		}
	}
	
}
