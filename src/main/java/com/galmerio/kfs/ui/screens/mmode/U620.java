/*
 * Edits the FAX_REMOTE_MODE setting, one shot or continue, separately for each fax port. loadModes
 * fills savedModes and currentModes by port (0 for PORT_1, 1 for any other key) and counts the
 * ports from the port-type enum. setupPortView then shows a port spinner or a fixed label. List
 * clicks write the choice into currentModes for the port or ports chosen on the spinner, and
 * spinner changes show that port's mode. The mode label is recoloured whenever the two ports
 * differ. hasChanges and saveModes push the edited values into MModeListScreen.savedTemplate on
 * pause and on finish.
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
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.AFSpinner;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Maintenance Mode screen for handling Fax Remote Mode
 * 
 * The mode (one shot or continue) is shown per fax port; on machines with
 * more than one port the port is chosen with a custom AFSpinner.
 * Also it has the reset functionality
 * 
 *
 */
public class U620 extends BaseScreen
{
	private ArrayList<String> modeOptions;
	private ArrayAdapter<String> modeAdapter;
	private Vector<String> requestIds;
	private ListView modeList;
	private AFSpinner portSpinner;

	private TextView portLabel;
	private TextView remoteModeLabel;

	/**
	 * The map starts empty rather than null, and loadModes always replaces it before it is read.
	 */
	private Map<String, MaintenanceRequest> modes = Collections.emptyMap();

	private boolean dirty = false;

	/**
	 * Both vectors are indexed by port: element 0 holds PORT_1 and element 1 holds the other port.
	 * hasChanges compares them element by element.
	 */
	private Vector<String> savedModes = new Vector<String>(), currentModes = new Vector<String>();

	// List positions of each setting
	private final int indexOneShot = 0;

	private final int indexContinue = 1;

	private ToolbarHelper loader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mm_u620);
		setTitle(R.string.MM_U620);

		loader = new ToolbarHelper(this);
		loader.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Enable permission handling
		setPermissionManager(this);

		TextView desc = (TextView) findViewById(R.id.txtU620Desc);
		desc.setText(getString(R.string.MM_U620_NAME).toUpperCase(Locale.ENGLISH));

		portLabel = (TextView) findViewById(R.id.txtFaxPort);
		remoteModeLabel = (TextView) findViewById(R.id.txtRemoteModeLabel);

		// Setup list of options on screen
		modeList = (ListView) findViewById(R.id.u620_listView);

		modeOptions = new ArrayList<String>();
		modeOptions.add(getResources().getString(R.string.MM_ONE));
		modeOptions.add(getResources().getString(R.string.MM_CONTINUE));

		modeAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_radio_list_item, modeOptions);

		modeList.setAdapter(modeAdapter);

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// If the position is neither list index, the choice defaults to one shot.
				String selectedMode = "REMOTE_MODE_ONE_SHOT";
				switch (position)
				{
				case indexOneShot:
					selectedMode = "REMOTE_MODE_ONE_SHOT";
					break;
				case indexContinue:
					selectedMode = "REMOTE_MODE_CONTINUE";
					break;
				}

				// Spinner position 2 means both ports, so the choice is copied into both slots.
				// setElementAt does not grow a Vector, so slot 1 exists only when loadModes
				// counted two ports.
				switch (portSpinner.getSelectedItemPosition())
				{
				case 0: // Port 1
					currentModes.setElementAt(selectedMode, 0);
					break;
				case 1: // Port 2
					currentModes.setElementAt(selectedMode, 1);
					break;
				case 2: // Ports 1 & 2
					// Change the current values for both the ports
					currentModes.setElementAt(selectedMode, 0);
					currentModes.setElementAt(selectedMode, 1);
					break;
				}
				// The mode label is recoloured at once, so the user sees whether the two ports now
				// disagree.
				updateLabelColor(currentModes, remoteModeLabel);

			}
		});

		portSpinner = (AFSpinner) findViewById(R.id.spnFaxPort);

		// Without the permissions or an application context, the screen closes before any mode is
		// loaded.
		if (allRequiredPermissionsGranted() && AppState.appContext != null)
			loadModes(false);
		else
			finish();

	}

	@Override
	protected void onPause()
	{
		// Save changes
		if (hasChanges())
		{
			saveModes();
			savedModes.removeAllElements();
			savedModes.addAll(currentModes);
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
			if (hasChanges())
			{
				saveModes();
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
				Dialog.questionMe(U620.this, R.string.MM_CONFIRM_RESET, R.string.MM_BUTTON_RESET,
						R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						loadModes(true);
					}
				}, null);
			}
		});
	}

	private void loadModes(boolean resetting)
	{
		// This copy holds the baseline from before a reset. It is put back after the loop, so
		// hasChanges keeps comparing against the loaded or last saved modes, and a reset that
		// restores different values gets saved.
		Vector<String> previousSaved = new Vector<String>();
		// Get the MM modes
		requestIds = MModeListScreen.listOfRequestIDs;

		// Get the parameters data
		if (resetting)
		{
			modes = MModeListScreen.originalModes;
			previousSaved.removeAllElements();
			previousSaved.addAll(savedModes);
		}
		else
		{
			modes = MModeListScreen.modesToDisplay;
		}

		// Reset current and saved settings
		currentModes.removeAllElements();
		// Both vectors are emptied before refilling, so a reset replaces the previous port values
		// instead of appending to them.
		savedModes.removeAllElements();

		int numPorts = 0;

		// Loop for each mode
		for (int i = 0; i < requestIds.size(); i++)
		{
			String modeId = requestIds.get(i);
			MaintenanceRequest m = modes.get(modeId);
			if (modeId.equals("FAX_REMOTE_MODE"))
			{
				// Count the total number of ports
				for (ParameterInfo pi : m.getParameters())
				{
					// Look for the port type parameter to see how many ports
					// there are
					if (pi.getParameterType().equalsIgnoreCase("ENUM_FAX_PORT_TYPE"))
					{
						// The port count is the number of enum members minus one, taken from the
						// first matching parameter; for example, three members give two ports and
						// two blank slots.
						Vector<String> ports = pi.getValidEnumMembers();
						if (numPorts == 0)
							numPorts = ports.size() - 1;

						// Setup the saved and current arrays
						for (int ii = 0; ii < numPorts; ii++)
						{
							// The blank slots must exist before the values loop, because
							// setElementAt cannot add elements. A port with no stored value stays
							// blank and checks no list item.
							savedModes.addElement("");
						}
					}
				}
				for (Map.Entry<String, String> entry : m.getValues().entrySet())
				{
					// Any key other than PORT_1 is treated as port 2.
					int portNum = entry.getKey().equals("PORT_1") ? 0 : 1;
					savedModes.setElementAt(entry.getValue(), portNum);
				}

				// Copy saved data to current state
				currentModes.addAll(savedModes);
			}

		}

		// This runs after the vectors are filled, because selectModeForPort reads currentModes.
		setupPortView(numPorts);

		if (resetting)
		{
			savedModes.removeAllElements();
			savedModes.addAll(previousSaved);
		}

	}

	private void setupPortView(int numPorts)
	{
		// On machines that only have 1 port, show a fixed description
		// instead of the spinner
		if (numPorts > 1)
		{
			// The spinner starts on port 1, and its listener shows the selected port's mode
			// through selectModeForPort.
			portSpinner.setOnItemSelectedListener(spinnerListener);
			portSpinner.setSelection(0);
			selectModeForPort(0);
			portSpinner.setVisibility(View.VISIBLE);
			portLabel.setVisibility(View.GONE);
		}
		else
		{
			// Single-port machines hide the spinner and always show port 1's mode.
			portSpinner.setVisibility(View.GONE);
			portLabel.setVisibility(View.VISIBLE);

			// Select the mode
			selectModeForPort(0);

		}
	}

	/**
	 * With fewer than two values the colour is left as it is. The default colour is taken from
	 * portLabel, so both labels match.
	 */
	private void updateLabelColor(Vector<String> values, TextView label)
	{
		// If more than 1 value passed to label, compare the first two
		if (values.size() > 1)
		{
			// Show a red label if the values are different
			if (!values.elementAt(0).equals(values.elementAt(1)))
				label.setTextColor(getResources().getColor(R.color.different_values));
			else
				label.setTextColor(portLabel.getTextColors().getDefaultColor());
		}

	}

	private void selectModeForPort(int portNum)
	{

		String selMode = null;
		switch (portNum)
		{
		// Position 2 (both ports) shows port 1's mode. If the ports differ, updateLabelColor
		// switches the label to the different_values colour.
		case 0:
		case 2:
			selMode = currentModes.elementAt(0);
			break;
		case 1:
			selMode = currentModes.elementAt(1);
			break;
		}

		if (selMode != null)
		{
			// A blank or unknown mode string checks neither item, so the previous check stays in
			// place.
			if (selMode.equals("REMOTE_MODE_ONE_SHOT"))

				modeList.setItemChecked(indexOneShot, true);
			else if (selMode.equals("REMOTE_MODE_CONTINUE"))
			{
				modeList.setItemChecked(indexContinue, true);
			}

			// If both ports have the same values, turn label text back to original color
			updateLabelColor(currentModes, remoteModeLabel);
		}
	}

	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// A different port has been selected, so change list to reflect
			// that port
			selectModeForPort(position);
		}

		@Override
		// When no selection is made (may never happen)
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing
		}

	};

	private boolean hasChanges()
	{
		// Vector.equals compares size and each element in order; for example, [ONE_SHOT, CONTINUE]
		// against [ONE_SHOT, ONE_SHOT] counts as a change. A change also sets dirty, which is
		// never cleared.
		boolean changed = false;

		if (currentModes.equals(savedModes))
			changed = false;
		else
			changed = dirty = true;

		return changed;
	}

	private void saveModes()
	{
		Map<String, MaintenanceRequest> newModes = new HashMap<String, MaintenanceRequest>();
		newModes = MModeListScreen.savedTemplate.copyItems();


		// Update modes with changes
		MaintenanceRequest m = newModes.get("FAX_REMOTE_MODE");
		// Only keys already present in the template's FAX_REMOTE_MODE values are written. PORT_1
		// takes currentModes element 0, and any other key is written back as PORT_2 with element
		// 1.
		for (Map.Entry<String, String> entry : m.getValues().entrySet())
		{
			int portNum = entry.getKey().equals("PORT_1") ? 0 : 1;
			String key = portNum == 0 ? "PORT_1" : "PORT_2";
			m.putValue(key, currentModes.get(portNum));
		}
		
		MModeListScreen.savedTemplate.putItem(m);
	}

}
