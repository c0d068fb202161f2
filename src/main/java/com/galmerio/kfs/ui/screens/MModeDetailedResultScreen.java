/*
 * Shows, as a list, the detailed results for the task held in TaskViewScreen.task. The adapter is
 * rebuilt on every resume from that task's menu id, after the same permission and app-context
 * checks made in onCreate.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.ui.components.MModeDetailedResultAdapter;

// Displays the detailed results of MMode as a list.

public class MModeDetailedResultScreen extends BaseScreen {

	ListView listView;
	MModeDetailedResultAdapter adapter;
	Context context;

	// Toolbar helper
	private ToolbarHelper helper;
	/**
	 * Stays -1 until populateList reads the task's menu id.
	 */
	private long selectedTaskId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// check permissions
		setPermissionManager(this);
		if (!allRequiredPermissionsGranted()) {

			finish();
			return;
		}

		if (AppState.appContext == null) {

			finish();
			return;
		}

		setContentView(R.layout.mm_detailed_result_list);
		setTitle(R.string.MM_TITLE_DETAILED_RESULTS);

		// inits
		AppState.appContext = this;
		context = this;

		// toolbar init using the ToolbarHelper class
		helper = new ToolbarHelper(MModeDetailedResultScreen.this);
		helper.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// check permissions
		if (!allRequiredPermissionsGranted()) {

			return;
		}

		if (AppState.appContext == null) {

			return;
		}

		// Runs on every resume, not only after onCreate, so returning to the screen rebuilds the
		// list.
		populateList();
	}

	protected void populateList() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The menu id is parsed as a long, and the adapter is keyed on this value.
				// Long.parseLong throws NumberFormatException for a non-numeric id.
				selectedTaskId = Long.parseLong(TaskViewScreen.task.getMenuId());

				adapter = new MModeDetailedResultAdapter(MModeDetailedResultScreen.this, selectedTaskId);

				listView.setAdapter(adapter);

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar's up arrow closes the screen.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
