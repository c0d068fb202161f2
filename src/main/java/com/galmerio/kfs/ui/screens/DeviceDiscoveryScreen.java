/*
 * Lists nearby Bluetooth devices for the user to pick, bonds with the chosen one, then walks it
 * through a chain of device and server requests until its row is removed and DeviceListScreen is
 * repopulated. One BroadcastReceiver follows discovery, name, bond and adapter-state broadcasts
 * and fills the DeviceDiscoveryArrayAdapter. Tapping a row calls pairDevice, which bonds on a
 * worker thread or goes straight to registerDevice. Replies come back from DeviceManager through
 * deviceEvent and from HTTP uploads through netConnectionEvent, and each handler issues the next
 * request. The steps share pairingInProgress, pendingDevice, the adapter's device-to-pair slot and
 * a lazily created DeviceManager; the listed MAC addresses and any pending pairing address are
 * kept in AppPreferences between visits.
 */
package com.galmerio.kfs.ui.screens;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.components.DeviceDiscoveryArrayAdapter;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Also listens for DeviceListScreen additions, so a device that has finished registering is
 * dropped from the discovery list.
 */
public class DeviceDiscoveryScreen extends BaseScreen implements DeviceEventListener, NetworkEventListener, DeviceListScreen.OnNewMfpDeviceAddedListener {
	/**
	 * Device record returned by a save reply (101 with result 1000); the later consumables and
	 * counters requests are sent for it, so it must be set before requestPendingDeviceInfo or
	 * sendConsumableFallback run.
	 */
	private BugReport pendingDevice = null;
	/**
	 * Mode value passed unchanged to every DeviceManager request; initViews sets it to 1.
	 */
	private int commandMode;
	/**
	 * True from the moment a device is chosen until the flow finishes or fails. The save, update
	 * and consumable handlers ignore replies while it is false, and row taps only show the
	 * unable-to-pair prompt while it is true.
	 */
	private boolean pairingInProgress;
	private Button scanButton;
	/**
	 * Static, so the last tapped row position is shared by every instance. It is read again after
	 * the enable-Bluetooth request returns and after remote services are enabled, so the list must
	 * not be reordered in between.
	 */
	private static int selectedDevicePosition;
	private ToolbarHelper toolbarHelper;
	private ListView deviceListView;
	/**
	 * Null when the hardware has no Bluetooth, because getDefaultAdapter returns null then; many
	 * uses check for null first.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private DeviceDiscoveryArrayAdapter deviceAdapter;
	private DeviceManager deviceCommunicator;
	/**
	 * Holds the last unable-to-pair prompt; each place that assigns it first checks that it is not
	 * already showing, so those prompts don't stack.
	 */
	private android.support.v7.app.AlertDialog pairingDialog;
	/**
	 * Monitor the bonding thread waits on; the bond-state broadcast and onDestroy call notifyAll
	 * on it to release that thread.
	 */
	private final Object bondLock = new Object();
	/**
	 * Checked before a scan starts; if any is missing, onBtnScanClicked requests it with code 103
	 * instead of scanning.
	 */
	private String[] optionalPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPermissionManager(this);
		registerReceivers();

		// Without the required permissions or an application context the screen closes before any
		// view or adapter exists. The other lifecycle methods repeat this check because fields
		// such as deviceAdapter stay null in that case.
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			finish();
			return;
		}

		setContentView(R.layout.layout_device_discovery);
		// Must run before loadSavedDevices, which uses the list adapter and Bluetooth adapter
		// created here.
		initViews();

		// Restore previously discovered devices
		loadSavedDevices();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			return;
		}

		// Drops rows whose name already matches a registered device. Example: rows [A, B, C] with
		// A registered: A is removed at i = 0, i drops to -1 and the loop brings it back to 0, so
		// B is checked next.
		if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
			for (int i = 0; i <deviceAdapter.getCount(); i++) {
				BluetoothDevice device = deviceAdapter.getItem(i);
				if (isDeviceRegistered(device)) {					
					deviceAdapter.remove(device);
					deviceAdapter.notifyDataSetChanged();
					// The next item has shifted into this position
					i--;
				}
			}
		}
		
		// Check for last device pairing attempt and resume it.
		String lastPairingAttempt = AppPreferences.getCurrentPairingDevice(this);
		
		// An address saved by onBackPressed during a pairing becomes the device to pair again, so
		// taps on other rows are refused until the flow ends.
		if (lastPairingAttempt != null && lastPairingAttempt.length() > 0) {
			try {
				pairingInProgress = true;
				BluetoothDevice lastDevice = bluetoothAdapter.getRemoteDevice(lastPairingAttempt);
				deviceAdapter.setDeviceToPair(lastDevice);
			} catch (IllegalArgumentException e) {
				// getRemoteDevice throws IllegalArgumentException for a malformed address; the
				// exception is only logged.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1007 comes from onBtnScanClicked and starts the scan once Bluetooth is on; 1008
		// comes from a row tap and resumes pairing with the row in selectedDevicePosition. Any
		// other result, including a refusal to enable Bluetooth, does nothing here.
		if (requestCode == 1007 &&
				resultCode == RESULT_OK) {
			toggleDiscovery(scanButton);
		} else if (requestCode == 1008 &&
				resultCode == RESULT_OK) {
			BluetoothDevice deviceToBePaired = deviceAdapter.getItem(selectedDevicePosition);
			if (deviceToBePaired != null) {
				pairDevice(deviceToBePaired);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			super.onBackPressed();
			return;
		}

		// Cancel scanning when the back button is pressed
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		// Saves the listed MAC addresses for loadSavedDevices, and while a pairing runs also its
		// device address for onResume; otherwise any saved pairing address is cleared.
		if (deviceAdapter != null) {
			AppPreferences.saveBluetoothDevices(this, deviceAdapter.getAllMacAddressesOfDiscoveredDevices());
			
			if (pairingInProgress) {
				AppPreferences.setCurrentPairingDevice(this, deviceAdapter.getDeviceToPair().getAddress());
			} else {
				AppPreferences.clearCurrentPairingDevice(this);
			}
		}
		
		Dialog.dismissProgressDialog();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		Dialog.dismissProgressDialog();
		// Wakes a bonding thread still blocked on bondLock so it can end when the screen goes
		// away.
		synchronized (bondLock) {
			bondLock.notifyAll();
		}
		super.onDestroy();

		if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
			return;
		}

		unregisterReceivers();
	}
	
	/**
	 * Builds the views and the collaborators the rest of the screen uses: the toolbar, a
	 * DeviceManager set as the shared instance with this screen as its event listener, the default
	 * Bluetooth adapter and an initially empty list adapter.
	 */
	private void initViews() {
		scanButton = (Button) findViewById(R.id.btnScan);
		deviceListView = (ListView) findViewById(android.R.id.list);
		
		toolbarHelper = new ToolbarHelper(this);
    	
        toolbarHelper.setupToolbar();
        toolbarHelper.setupSearchBar();

		// Get communication methods
		deviceCommunicator = new DeviceManager(this);
		DeviceManager.setDeviceEventListener(this);
		DeviceManager.setInstance(deviceCommunicator);
		
		// Initialize communication and protocol mode
        commandMode = 1;
        
        pairingInProgress = false;

		// Get the default Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
		deviceAdapter = new DeviceDiscoveryArrayAdapter(this, discoveredDevices);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setEmptyView(findViewById(R.id.emptyListView));
		
		// While a pairing runs, tapping a different row only shows the unable-to-pair prompt, and
		// tapping the same row does nothing. Otherwise the position is remembered; if Bluetooth is
		// off the enable request (1008) is made and pairing continues in onActivityResult.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, final int position, long id) {
				final BluetoothDevice device = deviceAdapter.getItem(position);
				
				if (pairingInProgress) {
					if (!device.equals(deviceAdapter.getDeviceToPair())) {
						if (pairingDialog == null || !(pairingDialog.isShowing())) {
							pairingDialog = Dialog.promptMe(DeviceDiscoveryScreen.this, 
									getResources().getString(R.string.DEVICE_DISCOVERY_UNABLE_TO_PAIR, device.getName()), 
									R.string.STATUS_OK_BUTTON, 
									null);
						}
					}
				} else {
					if (bluetoothAdapter != null) {
						selectedDevicePosition = position;
						if (!bluetoothAdapter.isEnabled()) {
							Intent startBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(startBtIntent, 1008);
						} else {
							pairDevice(device);
						}
					}				
				}
			}
		});
		
		// Registers for new-device notices only if a DeviceListScreen instance exists at this
		// point; isDeviceRegistered also reads that instance's list adapter.
		DeviceListScreen deviceListScreen = DeviceListScreen.getInstance();
		if (deviceListScreen != null) {
			deviceListScreen.setNewMfpDeviceAddedListener(this);
		}
	}
	
	/**
	 * All six broadcasts go to the same receiver, each through its own filter. The single
	 * unregisterReceiver call in unregisterReceivers removes every one of them, since
	 * Context.unregisterReceiver drops all registrations of a receiver.
	 */
	private void registerReceivers() {
		IntentFilter deviceDiscoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothReceiver, deviceDiscoveryFilter);

		// Register the BroadcastReceiver to receive device name changes.
		IntentFilter nameChangeFilter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
		registerReceiver(bluetoothReceiver, nameChangeFilter);
		
		IntentFilter startDiscoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(bluetoothReceiver, startDiscoveryFilter);
		
		IntentFilter stopDiscoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(bluetoothReceiver, stopDiscoveryFilter);
		
		IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, bondFilter);
		
		IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, bluetoothStateFilter);
	}
	
	/**
	 * Rebuilds rows from MAC addresses saved on earlier visits; getRemoteDevice returns a device
	 * object for each address without a scan. A paired device is added when no registered device
	 * has its name, and any address not yet listed is added as well.
	 */
	private void loadSavedDevices() {
		if (!allRequiredPermissionsGranted()) {
			return;
		}

		for (String deviceMac : AppPreferences.loadBluetoothDevices(this)) {
			BluetoothDevice savedDevice = bluetoothAdapter.getRemoteDevice(deviceMac);
			if (deviceAdapter.isDevicePaired(savedDevice) && !isDeviceRegistered(savedDevice)) {
				deviceAdapter.add(savedDevice);
				deviceAdapter.notifyDataSetChanged();
			}
			
			if (!deviceAdapter.isDeviceAlreadyExists(savedDevice)) {
				deviceAdapter.add(savedDevice);
				deviceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Compares the Bluetooth name with the title of each device in DeviceListScreen's list, so two
	 * devices with the same name count as one. If that list adapter is missing, the screen
	 * finishes and false is returned.
	 */
	private boolean isDeviceRegistered(BluetoothDevice device) {
		if (DeviceListScreen.getInstance().listAdapter == null) {
			finish();
			return false;
		}
		
		for (BugReport mfpDevice : DeviceListScreen.getInstance().listAdapter.getDevices()) {
			if (mfpDevice.getTitle().equals(device.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	private void unregisterReceivers() {
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(bluetoothReceiver);
	}

	private void pairDevice(final BluetoothDevice device) {
		// Set before anything else so row taps and event handlers treat this device as the one
		// being paired.
		pairingInProgress = true;

		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			// cancel discovery before pairing!
			bluetoothAdapter.cancelDiscovery();
			toolbarHelper.setProgressVisible(View.GONE);
		}
		
		// This slot is what the bond broadcast, the reset paths and onNewMfpDeviceAdded compare
		// against.
		deviceAdapter.setDeviceToPair(device);
		showPairingProgress();
		
		 // An unbonded device is bonded through the createBond method, looked up by reflection on
		 // a worker thread; an already bonded device goes straight to registerDevice.
		 if (!deviceAdapter.isDevicePaired(device)) {
			 //Initiate bonding on a background thread
			 new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						 Method createBondMethod = device.getClass().getMethod("createBond");
						 createBondMethod.invoke(device);
						 
						 // createBond only starts bonding; when the state is already BOND_BONDING
						 // this thread blocks on bondLock until ACTION_BOND_STATE_CHANGED arrives
						 // or the screen is destroyed; the bond outcome is taken from
						 // ACTION_BOND_STATE_CHANGED in the receiver.
						 synchronized (bondLock) {
							 if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
								try {
									bondLock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} 
							 }
						 }
					} catch (NoSuchMethodException e) {
						// The UI reset is posted with runOnUiThread because this catch runs on the
						// worker thread.
						Log.w(getClass().getName(), "createBond method was not found.");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pairingDialog == null || !(pairingDialog.isShowing())) {
									pairingDialog = Dialog.promptMe(DeviceDiscoveryScreen.this, 
											getResources().getString(R.string.DEVICE_DISCOVERY_UNABLE_TO_PAIR, device.getName()), 
											R.string.STATUS_OK_BUTTON, 
											null);
								}
								pairingInProgress = false;
								deviceAdapter.removeDeviceToPair();
								deviceAdapter.notifyDataSetChanged();
								Dialog.dismissProgressDialog();
							}
						});
						e.printStackTrace();
					} catch (Exception e) {
						// Any other failure, such as the invoked method throwing, resets the
						// screen the same way.
						if (device != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (pairingDialog == null || !(pairingDialog.isShowing())) {
										pairingDialog = Dialog.promptMe(DeviceDiscoveryScreen.this, 
												getResources().getString(R.string.DEVICE_DISCOVERY_UNABLE_TO_PAIR, device.getName()), 
												R.string.STATUS_OK_BUTTON, 
												null);
									}
									pairingInProgress = false;
									deviceAdapter.removeDeviceToPair();
									deviceAdapter.notifyDataSetChanged();
									Dialog.dismissProgressDialog();
								}
							});
						}
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			registerDevice(device);
		}
	}
	
	/**
	 * Builds a device record from the Bluetooth name and address and asks DeviceManager for its
	 * info; the reply comes back through deviceEvent. Example: name "ABC_user1" splits into
	 * ["ABC", "user1"], so the user name is "user1"; "A_B_C" gives "B". A name without an
	 * underscore, or a null name, sends no request.
	 */
	private void registerDevice(BluetoothDevice device) {
		// Initialize if not yet created
		if (deviceCommunicator == null) {
			deviceCommunicator = new DeviceManager(this);
			DeviceManager.setDeviceEventListener(this);
			DeviceManager.setInstance(deviceCommunicator);
		}
		
		BugReport newDevice = new BugReport();
		newDevice.setTitle(device.getName());
		newDevice.setDescription(device.getAddress());
		newDevice.setConnectionType(BugReport.ConnectionType.BT);
				
		String userNamePlusNpa[] = device.getName() != null ? device.getName().split("_") : new String[0];
		if (userNamePlusNpa.length > 1) {
			//The part after '_' in the Bluetooth name is the user name
			newDevice.setUserName(userNamePlusNpa[1]);
			
			deviceCommunicator.getDeviceInfo(newDevice, commandMode);
		}
	}

	/**
	 * Decides by the button's current label, not by the adapter state: Start restarts discovery,
	 * cancelling any running one first, and Stop cancels it. The discovery broadcasts also update
	 * the label and the progress bar.
	 */
	private void toggleDiscovery(View v) {
		String discoveryLabel = ((Button) v).getText().toString();
		if (discoveryLabel.equals (
				getResources().getString(R.string.DEVICE_DISCOVERY_START))) {
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}				
				bluetoothAdapter.startDiscovery();
				scanButton.setText(R.string.DEVICE_DISCOVERY_STOP);
			}
		} else if (discoveryLabel.equals(
				getResources().getString(R.string.DEVICE_DISCOVERY_STOP))) {
			if (bluetoothAdapter != null &&	bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
				scanButton.setText(R.string.DEVICE_DISCOVERY_START);
				toolbarHelper.setProgressVisible(View.GONE);
			}
		}
	}

	/**
	 * Bluetooth that is off is enabled first with request 1007, and onActivityResult then starts
	 * the scan; otherwise the scan toggles once the location permission is granted.
	 */
	public void onBtnScanClicked(View v) {
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent startBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(startBtIntent, 1007);
		} else {
			if (areOptionalPermissionsGranted(optionalPermissions)) {
				toggleDiscovery(v);
			} else {
				showOptionalPermission(103, optionalPermissions);
			}
		}
	}

	// Receives Bluetooth discovery, bonding and adapter state broadcasts
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Adapter-level broadcasts such as discovery started or finished carry no
			// EXTRA_DEVICE, so device is null for them.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// A bluetooth device was found. Check if this is a
				// newly discovered device. If so, add it to list.
				
				Boolean displayValid = true;
				
				//If not yet registered
					//If not paired, then make sure that it is an MFP
				
				//Else paired but not yet registered
					//Display if it is NOT paired with other device
						
				if (device != null && deviceAdapter != null) {
					//Set to display invalid, if the device name is null
					if (device.getName() == null) {
						AccessLogger.getInstance().logDevice("no bt name.", "ERROR: ");
						if (device.getName() == null) {
							AccessLogger.getInstance().logDevice("no bt name.", "ERROR: ");
							displayValid = false;
						}
					}
					
					// A found device is listed in two cases: it is unpaired, not yet listed and of
					// imaging type; or it is paired, not yet listed and no registered device has
					// its name.
					if (displayValid && 
							(((!deviceAdapter.isDevicePaired(device) &&
							!deviceAdapter.isDeviceAlreadyExists(device) && 
							deviceAdapter.isDeviceTypeImaging(device)) ||
							((deviceAdapter.isDevicePaired(device) &&
							!isDeviceRegistered(device)) &&
							!deviceAdapter.isDeviceAlreadyExists(device))))) {
						deviceAdapter.add(device);
						deviceAdapter.notifyDataSetChanged();
					}
				}	
			} else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				deviceAdapter.notifyDataSetChanged();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				toolbarHelper.setProgressVisible(View.VISIBLE);
				scanButton.setText(R.string.DEVICE_DISCOVERY_STOP);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				toolbarHelper.setProgressVisible(View.GONE);
				scanButton.setText(R.string.DEVICE_DISCOVERY_START);
				// Saves the list at the end of every scan so a later visit can rebuild it.
				AppPreferences.saveBluetoothDevices(DeviceDiscoveryScreen.this, deviceAdapter.getAllMacAddressesOfDiscoveredDevices());
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { 
			    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);  
			    final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);  
			      
			    // If we are currently in the process of pairing devices    	
				synchronized (bondLock) {
					// Every bond change wakes the bonding thread, whichever device it concerns;
					// that thread only waits while the state is BOND_BONDING.
					bondLock.notifyAll();
				}
				// Only a change out of BOND_BONDING for the device being paired counts. BONDED
				// requests device info as registerDevice does, but without a user name or the
				// underscore check; NONE clears the pairing state without a prompt.
				if (pairingInProgress && prevState == BluetoothDevice.BOND_BONDING
						&& device != null && device.equals(deviceAdapter.getDeviceToPair())) {
			        if (state == BluetoothDevice.BOND_BONDED) {
			        	if (deviceCommunicator == null) {
			    			deviceCommunicator = new DeviceManager(DeviceDiscoveryScreen.this);
			    			DeviceManager.setDeviceEventListener(DeviceDiscoveryScreen.this);
			    			DeviceManager.setInstance(deviceCommunicator);
			    		}
			        	BugReport lastDevice = new BugReport();
						lastDevice.setTitle(device.getName());
						lastDevice.setDescription(device.getAddress());
						lastDevice.setConnectionType(BugReport.ConnectionType.BT);

						deviceCommunicator.getDeviceInfo(lastDevice, commandMode);
			        	
			        } else if (state == BluetoothDevice.BOND_NONE) {
			        	pairingInProgress = false;
			        	deviceAdapter.removeDeviceToPair();
						deviceAdapter.notifyDataSetChanged();
			        }
			    }
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				
				// Only the turning-off state is handled: the SPP connection is closed and any
				// discovery is cancelled.
				if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					
					BluetoothAdapter.getDefaultAdapter().disable();					
					stopCommunication();
					
					//cancel ongoing discovery if turning BT off
					if (bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
					}
					
					//Pairing was ongoing
					if (pairingInProgress) {
						//Refresh the device listview then show unable to pair
						deviceAdapter.removeDeviceToPair();
						deviceAdapter.notifyDataSetChanged();
						
						pairingInProgress = false;
						
						if (pairingDialog == null || !(pairingDialog.isShowing())) {
							// Reads getLastDeviceToPair because removeDeviceToPair has just
							// cleared the current slot.
							pairingDialog = Dialog.promptMe(DeviceDiscoveryScreen.this, 
									getResources().getString(R.string.DEVICE_DISCOVERY_UNABLE_TO_PAIR, deviceAdapter.getLastDeviceToPair().getName()), 
									R.string.STATUS_OK_BUTTON, 
									null);
						}	
					}
				}
			}
		}
	};
	
	/**
	 * Routes DeviceManager replies by command code to the handler for that step; the value is that
	 * step's result code, and the data is cast to a device record by the handlers that use it.
	 * Codes not listed are ignored. UI work inside the handlers is wrapped in runOnUiThread.
	 */
	@Override
	public void deviceEvent(DeviceEvent event) {
		int cmdId = event.getCode();
		int result = event.getValue();
		Object obj = event.getData();

		switch (cmdId) {
			case 101:
				handleDeviceSaveEvent(result, obj);
				break;
			case 103:
				handleDeviceUpdateEvent(result, obj);
				break;
			case 105:
				handleServerInfoEvent(result, obj);
				break;
			case 106:
				onRemoteServicesEnabled(result, obj);
				break;
			case 115:
				handleConsumableEvent(result, obj);
				break;
			case 116:
				handleCounterEvent(result, obj);
				break;
		}
	}

	/**
	 * On result 1000 the row at selectedDevicePosition becomes the device to pair again and
	 * registerDevice repeats the info request, so the chain resumes; any other result only shows
	 * the failure prompt. The progress dialog is dismissed first in both cases.
	 */
	private void onRemoteServicesEnabled(int result, Object obj) {

		Dialog.dismissProgressDialog();

		if (result == 1000) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog.promptMe(DeviceDiscoveryScreen.this, R.string
									.REMOTE_SERVICES_ENABLE_SUCCESS,
							R.string.STATUS_OK_BUTTON, null);
					BluetoothDevice item = deviceAdapter.getItem
							(selectedDevicePosition);
					deviceAdapter.setDeviceToPair(item);
					pairingInProgress = true;
					registerDevice(item);
				}
			});

		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog.promptMe(DeviceDiscoveryScreen.this, R.string
									.REMOTE_SERVICES_ENABLE_FAILED,
							R.string.STATUS_OK_BUTTON, null);
				}
			});
		}
	}

	/**
	 * Ignored unless a pairing is running. Result 1000 keeps the returned device in pendingDevice
	 * and asks for its connection and registration status; 1003 ends the pairing and offers to
	 * enable remote services; 1001 resets with the unable-to-pair prompt; other results change
	 * nothing.
	 */
	private void handleDeviceSaveEvent(int innerResult, Object obj) {
		if (pairingInProgress) {
			if (innerResult == 1000) {
				AccessLogger.getInstance().logDevice("Saving devices...", "DEBUG: ");
				
				//Keep the saved device for the following commands
				pendingDevice = (BugReport) obj;
				
				if (deviceCommunicator == null) {
	    			deviceCommunicator = new DeviceManager(this);
	    			DeviceManager.setDeviceEventListener(this);
					DeviceManager.setInstance(deviceCommunicator);
	    		}
				
    			deviceCommunicator.getConnectionAndRegistrationStatus(pendingDevice, commandMode);
			} else if (innerResult == 1003) {
				//Offer to enable remote services
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pairingInProgress = false;
						showEnableConfirmation();
						
					}
				});
			} else if (innerResult == 1001) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetPairingState();
					}
				});
			}
		}
	}
	
	/**
	 * On 1000 the updated record is saved and its registration status set. The screenshot setting
	 * already stored for the device whose serial equals the user name wins over the incoming one.
	 * Example: stored false and incoming true gives false, and anonymity is also cleared. 1001
	 * resets pairing.
	 */
	private void handleDeviceUpdateEvent(int innerResult, Object obj) {
		if (pairingInProgress) {
			if (innerResult == 1000) {
				
				//Saves the already configured Screenshot attach mode
				MfpDeviceHandler handler = MfpDeviceHandler.getInstance(
						DeviceDiscoveryScreen.this);
				BugReport updateDevice = (BugReport) obj;
				BugReport deviceBeforeUpdate = 
						handler.getDeviceBySerial(updateDevice.getUserName());
				
				// The following if is the whole body of this null check, so with no stored device
				// the incoming settings are kept.
				if (deviceBeforeUpdate != null)
				if (updateDevice.isAttachScreenshot() != 
						deviceBeforeUpdate.isAttachScreenshot()) {
					updateDevice.setAttachScreenshot(
							deviceBeforeUpdate.isAttachScreenshot());
					
					//Set anonymity to False when screenshot is turned off
					if (!deviceBeforeUpdate.isAttachScreenshot()) {
						updateDevice.setAnonymous(false);
					}
				}
				
				SessionHelper.saveDevice(updateDevice, DeviceDiscoveryScreen.this, true);
	    		
				if (deviceCommunicator == null) {
	    			deviceCommunicator = new DeviceManager(this);
	    			DeviceManager.setDeviceEventListener(this);
					DeviceManager.setInstance(deviceCommunicator);
	    		}
				
				// obj is the same object as updateDevice, so the adjusted screenshot setting goes
				// with it.
				deviceCommunicator.setRegistrationStatus((BugReport) obj, commandMode);
				
			} else if (innerResult == 1001) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetPairingState();
					}
				});
			}
		}	
	}
	
	/**
	 * If the stored flag says server info has not been fetched, it is requested over HTTP and the
	 * reply (request 120 in netConnectionEvent) calls requestPendingDeviceInfo; otherwise that
	 * call is made at once. Both paths end in a consumables request for pendingDevice.
	 */
	private void handleServerInfoEvent(int innerResult, Object obj) {
		boolean isGetserverInfoCalled = AppPreferences.
				isStateServerEnvironment(this, 
				"isGetServerInfoCalled");
		
		if (pairingInProgress) {
			if (!isGetserverInfoCalled) {
				HttpInternalService.setNetConnectionListener(this);
				//Server Info Retrieval Upon Pairing
				HttpInternalService.setNetConnectionListener(this);
	    		HttpService.getServerInfo(this, AppState.deviceId);
			} else {
				requestPendingDeviceInfo();
			}
		}
	}
	
	/**
	 * Shared failure path: shows the unable-to-pair prompt when a device is still set and the
	 * screen is not closing, then clears the device-to-pair slot, pairingInProgress and the
	 * progress dialog.
	 */
	private void resetPairingState() {
	
		if (!isFinishing()) {
			BluetoothDevice deviceToResetState = deviceAdapter.getDeviceToPair();
	
			//Display Unable To Pair when we have device to pair
			if (deviceToResetState != null && 
					(pairingDialog == null || !(pairingDialog.isShowing()))) {
				pairingDialog = Dialog.promptMe(DeviceDiscoveryScreen.this, 
							getResources().getString(R.string.DEVICE_DISCOVERY_UNABLE_TO_PAIR, deviceToResetState.getName()), 
							R.string.STATUS_OK_BUTTON, 
							null);
				
			}
		}
		
		if (deviceAdapter != null) {
			deviceAdapter.removeDeviceToPair();
			deviceAdapter.notifyDataSetChanged();
			
			//Turn off bluetooth then turn it back on when the screen is finishing
			if (isFinishing()) {
				bluetoothAdapter.disable();
				bluetoothAdapter.enable();
			}

			pairingInProgress = false;
			
			Dialog.dismissProgressDialog();
		}	
	}
	
	/**
	 * Works on AppState.lastItem, not the tapped row. With an empty user name, one is taken from
	 * the part after the first underscore of its title, e.g. "ABC_user1" gives "user1". Enable
	 * shows progress and starts the device job with this screen as listener; Cancel only closes
	 * the question.
	 */
	private void showEnableConfirmation() {
		if (!isFinishing()) {
			pairingInProgress = false;

			if (deviceAdapter != null) {
				deviceAdapter.removeDeviceToPair();
				deviceAdapter.notifyDataSetChanged();
			}
			
			String deviceUserName = AppState.lastItem.getUserName();
			if (deviceUserName.isEmpty()) {
				String userNamePlusNpa[] = AppState.lastItem.getTitle().split("_");
				if (userNamePlusNpa.length > 1) {
					//The part after '_' in the Bluetooth name is the user name
					AppState.lastItem.setUserName(userNamePlusNpa[1]);
					deviceUserName = userNamePlusNpa[1];
				}
			}
			
			Dialog.questionMe(
					this,
					getResources().getString(R.string.REMOTE_SERVICES_ENABLE_CONFIRMATION, deviceUserName),
					R.string.STATUS_ENABLE_BUTTON, R.string.STATUS_CANCEL_BUTTON,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showPairingProgress();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SessionHelper.startDeviceJob(DeviceDiscoveryScreen.this, AppState.lastItem, DeviceDiscoveryScreen.this);
								}
							});
						}
					}, null);
		}
	}
	
	/**
	 * Closes the shared SPP connection when one exists.
	 */
	private void stopCommunication(){
		if (BluetoothSppConnection.getInstance() != null) {
			BluetoothSppConnection.getInstance().close();	
		}
	}
	
	@Override
	public void onNewMfpDeviceAdded(BugReport mfpDevice) {
		if (pairingInProgress && deviceAdapter != null &&
				mfpDevice.getTitle().equals(deviceAdapter.getDeviceToPair().getName())) {
			
			pairingInProgress = false;
			Dialog.dismissProgressDialog();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (deviceAdapter != null) {
						// The row must be removed before removeDeviceToPair clears the slot it is
						// read from.
						deviceAdapter.remove(deviceAdapter.getDeviceToPair());
						deviceAdapter.notifyDataSetChanged();
						deviceAdapter.removeDeviceToPair();
						
						AppPreferences.saveBluetoothDevices(DeviceDiscoveryScreen.this, deviceAdapter.getAllMacAddressesOfDiscoveredDevices());
					}
				}
			});
		}
	}
	
	/**
	 * runOnUiThread runs at once on the main thread and posts otherwise, so callers on any thread
	 * can use this.
	 */
	private void showPairingProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showProgressDialog(DeviceDiscoveryScreen.this, "");
			}
		});		
	}
	
	/**
	 * Result 1000 uploads consumables when the reply carries a device and the server flag asks for
	 * uploads; 1004 does so only if no consumable upload is already marked as running. Within a
	 * pairing, every other case requests counters next through sendConsumableFallback; 1000 and
	 * 1004 are ignored outside one.
	 */
	private void handleConsumableEvent(int innerResult, Object obj) {
		boolean isNeedToSend = false;
		boolean isSending = false;
		BugReport rptObject = (BugReport) obj;
		
		isNeedToSend = AppPreferences.
				isStateServerEnvironment(this, 
				"isSendCountersAndConsumables");
		
		if (innerResult == 1000) {
			
			if (pairingInProgress) {
				if (rptObject != null && isNeedToSend) {
					sendConsumables(rptObject);
				
				} else {
					sendConsumableFallback();
				}
			}
	    	
		} else if (innerResult == 1004) {
			
			if (pairingInProgress) {
				
				isSending = AppPreferences.
						isCountersAndConsumablesUploadState(this, 
						"hasConsumableUpload");
				
				if (rptObject != null && isNeedToSend && !isSending) {
					sendConsumables(rptObject);
				} else {
					sendConsumableFallback();
				}
			}
			
		} else {
			sendConsumableFallback();
		}
		
		AccessLogger.getInstance().logDevice("Consumable Response: " + innerResult, "INFO: ");
	}
	
	/**
	 * Setting this screen as listener first routes the upload's reply to netConnectionEvent.
	 */
	private void sendConsumables(BugReport rptObject) {
		HttpInternalService.setNetConnectionListener(this);
		SessionHelper.sendConsumables(this, rptObject);
	}
	
	/**
	 * Same pattern as handleConsumableEvent with 1005 and the counter-upload flag, but it also
	 * runs outside a pairing. Every path that does not upload counters ends the flow through
	 * removeAndRefreshDevice.
	 */
	private void handleCounterEvent(int innerResult, Object obj) {
		boolean isNeedToSend = false;
		boolean isSending = false;
		BugReport rptObject = (BugReport) obj;
		
		isNeedToSend = AppPreferences.
				isStateServerEnvironment(this, 
				"isSendCountersAndConsumables");
		
		if (innerResult == 1000) {
			if (rptObject != null && isNeedToSend) {
				sendCounters(rptObject);
			} else {
				removeAndRefreshDevice();
			}
		} else if (innerResult == 1005) {
			
			isSending = AppPreferences.
					isCountersAndConsumablesUploadState(this, 
					"hasCounterUpload");
			
			if (rptObject != null && isNeedToSend && !isSending) {
				sendCounters(rptObject);
			} else {
				removeAndRefreshDevice();
			}
		} else {
			removeAndRefreshDevice();
		}
		AccessLogger.getInstance().logDevice("Counter Response: " + innerResult, "INFO: ");
	}
	
	private void sendCounters(BugReport rptObject) {
		HttpInternalService.setNetConnectionListener(this);
		SessionHelper.sendCounters(this, rptObject);
	}
	
	/**
	 * Final step: the slot is cleared first, so the posted code removes the row through
	 * getLastDeviceToPair; it then saves the MAC list, ends the pairing and has DeviceListScreen
	 * reload its list.
	 */
	private void removeAndRefreshDevice() {
		deviceAdapter.removeDeviceToPair();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceAdapter.remove(deviceAdapter.getLastDeviceToPair());
				deviceAdapter.notifyDataSetChanged();
				AppPreferences.saveBluetoothDevices(DeviceDiscoveryScreen.this, deviceAdapter.getAllMacAddressesOfDiscoveredDevices());
				pairingInProgress = false;
				DeviceListScreen.getInstance().populateList();
			}
		});
	}
	
	/**
	 * Requests consumables for pendingDevice, which the save step must have set.
	 */
	private void requestPendingDeviceInfo() {
		if (deviceCommunicator == null) {
			deviceCommunicator = new DeviceManager(this);
			DeviceManager.setDeviceEventListener(this);
			DeviceManager.setInstance(deviceCommunicator);
		}
		
		deviceCommunicator.getConsumables(pendingDevice, commandMode);
	}
	
	/**
	 * Requests counters for pendingDevice; used after consumables have been handled or uploaded.
	 */
	private void sendConsumableFallback() {
		// Initialize if not yet created
		if (deviceCommunicator == null) {
			deviceCommunicator = new DeviceManager(this);
			DeviceManager.setDeviceEventListener(this);
			DeviceManager.setInstance(deviceCommunicator);
		}
		
		// Request the counters
		deviceCommunicator.getCounters(pendingDevice, commandMode);
	}

	/**
	 * Continues the chain after an HTTP reply. 118 stores the status code with
	 * SessionHelper.setCounter under the device's user name and then requests counters; 119 stores
	 * it with setLife and ends the flow; 120 requests consumables. The status code is recorded
	 * whatever its value.
	 */
	@Override
	public void netConnectionEvent(NetworkEvent event) {
		int cmdId = event.getRequestId();
		int result = event.getStatusCode();
		// The uploads (118, 119) carry the device; server info (120) carries the server's answer.
		BugReport rptObject = event.getData() instanceof BugReport ? (BugReport) event.getData() : null;
		
		if (cmdId == 118) {
			if (rptObject != null) {
				SessionHelper.setCounter(rptObject.getUserName(), result);
			}
			
			sendConsumableFallback();
			
		} else if (cmdId == 119) {
			if (rptObject != null) {
				SessionHelper.setLife(rptObject.getUserName(), result);
			}
			
			removeAndRefreshDevice();
		} else if (cmdId == 120) {
			requestPendingDeviceInfo();
		}
	}
}
