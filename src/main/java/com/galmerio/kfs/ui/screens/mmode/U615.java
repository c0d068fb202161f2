/*
 * Lets the user choose A3 or B4 for the FAX_RX_WIDTH_FOR_11 mode from a single-choice list. The
 * same resource strings serve as the list labels and as the values matched and stored.
 * populateOptions reads the mode from MModeListScreen data, checks the matching row and sets
 * savedWidth and selectedWidth. Item clicks update selectedWidth and raise changed when it differs
 * from savedWidth. saveWidth writes selectedWidth into MModeListScreen.savedTemplate on pause and
 * on finish. Reset loads originalModes, forces changed and restores the first-loaded savedWidth.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Maintenance Mode screen for the fax receive width setting (A3 or B4)
 * 
 * 
 */
public class U615 extends BaseScreen
{
	ArrayList<String> options;
	ArrayAdapter<String> optionAdapter;
	private Vector<String> requestIds;
	private ListView optionList;
	LinearLayout widthRow;

	/**
	 * savedWidth is the width loaded on first entry and is the baseline for change checks; a3Value
	 * and b4Value are used both to match the stored value and to write it back.
	 */
	private String savedWidth, // original setting
			a3Value,
			b4Value;

	private Map<String, MaintenanceRequest> modes;

	private boolean dirty = false;
	private String selectedWidth = null;

	/**
	 * These are list positions. As final int constants they can serve as case labels, and they
	 * must follow the order in which options are added.
	 */
	private final int indexA3 = 0,
			indexB4 = 1;

	/**
	 * An item click that differs from savedWidth sets this, and so does a reset. A later click
	 * back to the saved width does not clear it; only a first load sets it to false.
	 */
	Boolean changed = false;

	private ToolbarHelper loader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_u615);
		setTitle(R.string.MM_U615);

		loader = new ToolbarHelper(this);
		loader.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Enable permission handling
		setPermissionManager(this);

		TextView desc = (TextView) findViewById(R.id.txtU615Desc);
		desc.setText(getString(R.string.MM_U615_NAME).toUpperCase(Locale.ENGLISH));

		a3Value = getString(R.string.MM_A3);
		b4Value = getString(R.string.MM_B4);

		// Remember rows so they can be updated later
		widthRow = (LinearLayout) findViewById(R.id.rxWidthFor11Linear);

		// Setup list of options on screen
		optionList = (ListView) findViewById(R.id.u615_listView);

		options = new ArrayList<String>();
		options.add(getResources().getString(R.string.MM_A3));
		options.add(getResources().getString(R.string.MM_B4));

		optionAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_radio_list_item, options);

		optionList.setAdapter(optionAdapter);

		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (position)
				{
				case indexA3:
					selectedWidth = a3Value;
					if (!selectedWidth.equals(savedWidth))
					{
						changed = true;
					}
					break;
				case indexB4:
					selectedWidth = b4Value;
					if (!selectedWidth.equals(savedWidth))
					{
						changed = true;
					}
					break;
				}
			}
		});

		if (allRequiredPermissionsGranted() && AppState.appContext != null)
			populateOptions();
		else
			finish();

	}

	@Override
	protected void onPause()
	{
		// Save changes
		if (changed)
		{
			// dirty is set here rather than on click, so IS_DIRTY is true only when a change
			// actually went through saveWidth.
			dirty = true;
			saveWidth();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish()
	{
		if (allRequiredPermissionsGranted())
		{
			// Save changes
			if (changed)
			{
				dirty = true;
				saveWidth();
			}

			Intent resultIntent = new Intent();
			resultIntent.putExtra("IS_DIRTY", dirty);
			if (getParent() == null)
				setResult(RESULT_OK, resultIntent);
			else
				getParent().setResult(RESULT_OK, resultIntent);
		}

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_reset_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.reset:
			refreshDeviceStatus();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void refreshDeviceStatus()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Dialog.questionMe(U615.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
						R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						modes = MModeListScreen.originalModes;
						populateOptions();
					}
				}, null);

			}
		});
	}

	private void populateOptions()
	{
		Boolean restoring = false;
		// Get the MM modes
		requestIds = MModeListScreen.listOfRequestIDs;

		// Get the parameters data
		if (modes == null)
		{
			modes = MModeListScreen.modesToDisplay;
			changed = false;
		}
		else
		{
			restoring = true;
			changed = true;
		}

		// Remember the saved setting so it can be restored after a reset
		String previouslySaved = savedWidth;

		// Only the FAX_RX_WIDTH_FOR_11 entry affects the list; other ids are skipped.
		for (int i = 0; i < requestIds.size(); i++)
		{
			String mode = requestIds.get(i);
			MaintenanceRequest m = modes.get(mode);
			if (mode.equals("FAX_RX_WIDTH_FOR_11"))
			{
				String paper = m.getFirstValue();
				if (paper.equals(a3Value))
				{
					optionList.setItemChecked(indexA3, true);
					savedWidth = a3Value;
				}
				else if (paper.equals(b4Value))
				{
					optionList.setItemChecked(indexB4, true);
					savedWidth = b4Value;
				}
				else
				{
					// assumed paper size is A3
					optionList.setItemChecked(indexA3, true);
					// An unrecognised stored value also becomes savedWidth, so selecting A3
					// afterwards on a first load does not count as a change.
					savedWidth = a3Value;
				}
				selectedWidth = savedWidth;
			}
		}
		// set the saved setting to the saved one before resetting or
		// resuming the screen
		if (restoring)
		{
			// After a reset the baseline stays at the first-loaded width; because changed was
			// forced true above, the reset values are still saved.
			savedWidth = previouslySaved;
		}
		else
		{
			// The width row is revealed only on first load, and only once the loop has found the
			// mode and set selectedWidth.
			updateWidthRowVisibility();
		}
	}

	private void updateWidthRowVisibility()
	{
		if (selectedWidth != null)
		{
			widthRow.setVisibility(View.VISIBLE);
		}
	}

	private void saveWidth()
	{
		Map<String, MaintenanceRequest> newModes = new HashMap<String, MaintenanceRequest>();
		newModes = MModeListScreen.savedTemplate.copyItems();
		// Nothing is written when the template has no modes; otherwise FAX_RX_WIDTH_FOR_11 must
		// exist in it. A null selection falls back to savedWidth.
		if (newModes != null && !newModes.isEmpty())
		{
			// Update modes with changes
			MaintenanceRequest m = newModes.get("FAX_RX_WIDTH_FOR_11");
			if (selectedWidth == null)
			{
				selectedWidth = savedWidth;
			}
			m.setFirstValue(selectedWidth);
			MModeListScreen.savedTemplate.putItem(m);
		}
	}

}
