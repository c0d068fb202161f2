/*
 * Shows a two-entry settings list built from resource arrays, and opens one of two settings
 * activities when an entry is tapped. onCreate finishes at once if required permissions are
 * missing. Otherwise it sets up the toolbar, fills itemList through refreshDeviceStatus before the
 * adapter is created, and wires the list clicks. Both the toolbar home item and the back key
 * simply finish the activity.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.AppIcon;
import com.galmerio.kfs.ui.components.NavDrawerSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerSettings extends BaseScreen {

	private ListView listView;
	private ToolbarHelper manager;
	protected NavDrawerSettingsAdapter listAdapter;
	private String[] menuLabels;
	private TypedArray menuIcons;
	private List<AppIcon> itemList;

	static {
		// Runs once when the class is loaded, before any instance exists.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPermissionManager(this);
		if(!allRequiredPermissionsGranted()) {
			finish();
		} else {
			setContentView(R.layout.layout_nav_drawer_settings);
			listView = (ListView) findViewById(R.id.lv_settings);
			setTitle(R.string.CONFIGURE_SETTINGS_SCREEN_TITLE);
			manager = new ToolbarHelper(NavDrawerSettings.this);
			manager.setupToolbar();
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Must run before the adapter is constructed, because itemList is null until
			// refreshDeviceStatus assigns it.
			refreshDeviceStatus();
			listAdapter = new NavDrawerSettingsAdapter(NavDrawerSettings.this, itemList);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View view, int position, long id) {
					Intent intent;
					// Position 0 opens SnapshotSettingsActivity. Any other position, which with
					// two items means position 1, opens ConfigureSettingsScreen.
					if (position == 0) {
						intent = new Intent(NavDrawerSettings.this, SnapshotSettingsActivity.class);
					} else {
						intent = new Intent(NavDrawerSettings.this, ConfigureSettingsScreen.class);
					}
					startActivity(intent);
				}
			});
		}
	}

	// build the settings items from the label and icon resources
	private void refreshDeviceStatus() {
		itemList = new ArrayList<>();
		menuLabels = getResources().getStringArray(R.array.settings_label);
		menuIcons = getResources().obtainTypedArray(R.array.settings_icon);
		// Exactly indices 0 and 1 are built, so settings_label and settings_icon each need at
		// least two entries. An icon entry without a resource id yields getResourceId's default of
		// 0.
		for (int i = 0; i <= 1; i++) {
			itemList.add(new AppIcon(menuLabels[i], android.support.v4.content.ContextCompat.getDrawable(NavDrawerSettings.this, menuIcons.getResourceId(i, 0))));
		}
		menuIcons.recycle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item goes to the superclass.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
