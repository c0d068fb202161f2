/*
 * Shows the stored device list and drives discovery and setup of devices reached over USB
 * accessory, Bluetooth or Wi-Fi. USB broadcasts, list gestures, menu items and task events each
 * start a step, and most steps hand off to DeviceManager or HttpService. Their replies return
 * through deviceEvent, netConnectionEvent or WiFiResultReceiver, which pick the next step, and
 * most chains end in populateList redrawing from SessionHelper.getDevices. State is shared through
 * static AppState fields (downloadQueue, completedItems, isPaused, lastItem) and through
 * pendingDevice, pendingIndex and remoteServiceTarget for the remote-services loop. initViews must
 * have run, which needs granted permissions, before list, menu or event callbacks touch listView
 * and listAdapter.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.report.send.ReportQueue;
import com.galmerio.kfs.report.send.ReportSender;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.PermissionManager;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.device.usb.UsbAccessoryManager;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.comm.device.usb.UsbAccessoryDevice;
import com.galmerio.kfs.comm.device.usb.UsbConnection;
import com.galmerio.kfs.comm.device.usb.UsbPermissionReceiver;
import com.galmerio.kfs.comm.device.wifi.WiFiDiscoveryService;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.ui.components.DeviceListAdapter;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.ui.components.SavingMonitor;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;
import com.galmerio.kfs.ui.event.ScreenChangeEvent;
import com.galmerio.kfs.ui.event.ScreenChangeListener;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.event.UsbDiscoveryListener;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.util.MediaFileScanner;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One object serves as list click handler, FAB handler, DeviceManager listener,
 * HttpInternalService listener, AppState UI/dialog handler and adapter swipe handler, so every
 * asynchronous reply comes back into this fragment's fields.
 */
public class DeviceListScreen extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FabClickListener, DeviceEventListener,
        NetworkEventListener, ScreenChangeListener, TaskListener, DeviceListAdapter.OnSwipeDeleteDeviceListener,
        NavDrawerMainActivity.OnDeviceListScreenListener {

    /**
     * Request code for startActivityForResultAsync; onActivityResult finishes the host activity
     * when this request returns RESULT_CANCELED.
     */
    public static final int SHOW_SCREEN_REQUEST = 1;

    /**
     * Replaced with a new receiver each time startDiscovery launches WiFiDiscoveryService; the
     * auth dialog's Proceed button reuses whichever receiver was created last, so startDiscovery
     * must have run before that dialog sends its intent.
     */
    public WiFiResultReceiver mReceiver;
    /**
     * Last intent sent to WiFiDiscoveryService; startDiscovery and the auth dialog each overwrite
     * it before calling startService.
     */
    public Intent wifiIntent;

    /**
     * populateList calls this once for every stored device on every refresh, so implementers see
     * already-known devices again each time the list is rebuilt.
     */
    public interface OnNewMfpDeviceAddedListener {
        void onNewMfpDeviceAdded(BugReport newMfpDevice);
    }

    /*
    Entry of the add device dialog list
     */
    public static class DialogItem {
        public final String text;
        public final int icon;

        /**
         * The Integer argument is unboxed into the int field, so passing null throws
         * NullPointerException here.
         */
        public DialogItem(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static {
        // Runs once when the class loads and lets AppCompat widgets load vector drawables
        // referenced from resources, process-wide.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set by getInstance when empty and overwritten by onCreateView whenever permissions are
     * granted, so it tracks the fragment whose views were built most recently.
     */
    private static DeviceListScreen instance;

    private static ClientInfo currentSession;

    private static String sessionTag;

    /*
    String resource of the error to show.
     */
    private static int errorStringRes;

    /*
    Returns the shared instance of this screen.
     */
    public static DeviceListScreen getInstance() {
        // Lazy creation: the first call with no instance returns a new, unattached fragment; a
        // later onCreateView with permissions granted replaces it with the fragment actually on
        // screen.
        if (instance == null) {
            instance = new DeviceListScreen();
        }
        return instance;
    }

    /**
     * Static handle to the remote-services confirmation dialog; the accessory detach receiver
     * dismisses it and clears AppState.completedItems so the confirmation does not outlive the USB
     * connection.
     */
    private static android.support.v7.app.AlertDialog activeDialog;

    /**
     * Thread started and joined by waitForReady; it ends once AppState.isPaused becomes true.
     */
    private ReadyWaiter readyWaiter = null;

    /**
     * True from the first long-press until the action mode is destroyed; it switches onItemClick
     * between toggling check icons and opening the device popup, and onItemLongClick between
     * starting selection and select-all toggling.
     */
    private boolean multiSelectActive = false;

    /*
    Notified when a USB device is discovered
     */
    private UsbDiscoveryListener usbDiscoveryListener;

    /*
    Adapter of the device list
     */
    protected DeviceListAdapter listAdapter;

    /**
     * Registered in onStart for the USB permission action and unregistered in onStop.
     */
    private UsbPermissionReceiver usbPermissionReceiver = new UsbPermissionReceiver();

    /*
    Handles USB state changes: rescans the files on an MTP connection, resets the state on disconnect.
     */
    private BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "connected" and "mtp" extras of the USB_STATE broadcast; with both true
            // the app's base file path is rescanned, and on disconnect the progress dialog is
            // hidden and the next onResume is told to look for an accessory again.
            if (intent.getBooleanExtra("connected", false) == true) {

                if (intent.getBooleanExtra("mtp", false) == true) {
                    // Scanning the base path runs on its own thread so the broadcast callback on
                    // the main thread returns at once.
                    new Thread(new Runnable() {
                        public void run() {
                            MediaFileScanner mediaFileScanner = new MediaFileScanner(activity.getApplicationContext());
                            mediaFileScanner.scanPath(FileHandler.getBasePath(activity.getApplicationContext()));
                        }
                    }).start();
                }
            } else {
                hideProgressDialog();
                accessoryAttachPending = true;
            }
        }
    };

    /**
     * True means the next onResume or task code 44 should look for an attached accessory and run
     * handleUsbAttached; it starts true and is cleared once an accessory has been handled or found
     * at startup.
     */
    private boolean accessoryAttachPending = true;
    /**
     * Holds the ", "-joined device names shown in the remote-services confirmation, then, after
     * startEnableRemoteServices resets it, the space-separated names of devices whose reply
     * carried eventArg 1001.
     */
    private String remoteServiceTarget = new String();
    /**
     * Device whose remote-services request is in flight; startEnableRemoteServices and
     * handleRemoteEnableResponse advance it through AppState.completedItems.
     */
    private BugReport pendingDevice = new BugReport();
    /**
     * Index into AppState.completedItems of the next device to process, counting down; -1 means
     * the current reply is the last one and triggers the result dialog.
     */
    private int pendingIndex = -1;
    private boolean firstLoad = true;

    /**
     * Host activity, cast from getActivity in onCreateView and initViews; nearly every method uses
     * it without a null check, so they rely on the view having been created.
     */
    private BaseScreen activity;
    /**
     * Report store used by hasEnabledDevice to check whether a device has reports; deviceRegistry
     * below plays the same role for photos.
     */
    private ReportHandler deviceSettings;
    private PhotoHandler deviceRegistry;
    private OnNewMfpDeviceAddedListener newMfpListener;
    private android.support.v7.app.AlertDialog deviceTypeDialog;
    private SearchViewActionBar searchBar;
    private boolean deleteInProgress;
    private FabAnimator bottomBar;
    private MultiSelectListView listView;
    /**
     * Either started here in onItemLongClick or taken from listAdapter when the adapter opened the
     * context menu itself; both paths need a non-null value before invalidate is called.
     */
    private android.support.v7.view.ActionMode actionMode;
    private SwipeRefreshLayoutManager swipeRefreshManager;
    private boolean isFiltering;
    /**
     * Status bar color captured when the action mode opens and restored when it closes; only
     * touched on API 21 and later.
     */
    private int savedStatusBarColor;

    /*
    Wi-Fi device authentication dialog
    */
    android.support.v7.app.AlertDialog authDialog;

    /**
     *  This Action Callback contains the logic
     *  to be executed upon activation of context menu
     */
    android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        /**
         * Hides the bottom bar and inflates the device options menu.
         */
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, final Menu menu) {
            // Window.getStatusBarColor and setStatusBarColor exist only from API 21, so older
            // devices keep their color and skip the save and restore.
            if (Build.VERSION.SDK_INT >= 21) {
                savedStatusBarColor = activity.getWindow().getStatusBarColor();
                activity.getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.orange_700));
            }
            // The FAB stays hidden for the whole selection; onDestroyActionMode shows it again.
            bottomBar.toggleFab(View.GONE);
            activity.getMenuInflater().inflate(R.menu.menu_device_options, menu);
            multiSelectActive = true;
            // Row upgrade buttons are disabled so a tap during selection only toggles checks;
            // onDestroyActionMode re-enables them.
            listAdapter.disableUpgradeButton();
            return true;
        }

        /**
         * Enables the delete item and shows the number of checked items
         * on the top bar.
         */
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuItem item = menu.findItem(R.id.deleteDevItem);
            // With no rows checked the delete item is disabled and the title blank; with three
            // rows checked the title reads "3". onItemClick and onItemLongClick call invalidate so
            // this reruns after each change.
            if (listView.getCheckedCount() <= 0) {
                item.setEnabled(false);
                mode.setTitle(getString(R.string.EMPTY_STRING));
            } else {
                item.setEnabled(true);
                mode.setTitle(String.valueOf(listView.getCheckedCount()));
            }
            return true;
        }

        /**
         * Upon selection of deletion, This method performs removal of device
         * and its files.
         */
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            Vector<BugReport> listItems = new Vector<BugReport>();
            // SparseBooleanArray.get returns false for positions never touched, so the loop below
            // picks exactly the checked rows by scanning every position up to getCount.
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

            for (int index = 0; index < listView.getCount(); index++) {
                if (checkedItems.get(index)) {
                    listItems.add((BugReport) listAdapter.getItem(index));
                }
            }
            if (item.getItemId() == R.id.deleteDevItem) {
                deleteDevices(listItems);
            }
            //Automatically finishes the ActionBar
            mode.finish();
            return true;
        }

        /**
         * Set back the status bar color and set data display to default screen
         */
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.getWindow().setStatusBarColor(savedStatusBarColor);
            }
            bottomBar.toggleFab(View.VISIBLE);
            // Unchecks every row and redraws, so avatars go back to their normal icons before
            // populateList reloads the data.
            setAllItemSelection(false);
            multiSelectActive = false;
            listAdapter.enableUpgradeButton();
            populateList();
        }
    };

    /*
    Handles the detachment of the USB accessory.
     */
    private BroadcastReceiver accessoryDetachReceiver = new BroadcastReceiver() {
        // On detach: marks an accessory as pending for the next resume, looks up the stored device
        // by the accessory serial, closes any open remote-services prompt, downgrades a USB device
        // to no connection and saves it, then always hides progress and closes the shared
        // UsbConnection.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UsbAccessoryManager.ACTION_USB_ACCESSORY_DETACHED)) {
                AccessLogger.getInstance().logDevice("USB accessory detached", "INFO: ");
                accessoryAttachPending = true;
                String serial = UsbAccessoryManager.getAccessoryFromIntent(intent).getSerial();
                // A null or empty serial skips the stored-device update and prompt dismissal, but
                // the progress dialog is still hidden and the connection still closed below.
                if (serial != null && !serial.isEmpty()) {
                    MfpDeviceHandler sh = MfpDeviceHandler.getInstance(context);
                    BugReport device = sh.getDeviceBySerial(serial);
                    if (activeDialog != null && activeDialog.isShowing()) {
                        activeDialog.dismiss();
                        AppState.completedItems.clear();
                    }
                    // Only a device stored with USB connection type is changed, so a device with
                    // the same serial connected another way keeps its type.
                    if (device != null && device.getConnectionType() == BugReport.ConnectionType.USB) {
                        device.setConnectionType(BugReport.ConnectionType.NONE);
                        sh.saveDevice(device);
                        populateList();
                    }
                }
                hideProgressDialog();
                if (UsbConnection.getInstance() != null) {
                    UsbConnection.getInstance().close();
                }
            }
        }
    };

    /**
     * Credentials typed into the Wi-Fi authentication dialog; they are saved through
     * AppPreferences before WiFiDiscoveryService is restarted.
     */
    String username = null;
    String password = null;

    /**
     * Add previously added devices list to its UI.
     */
    public void populateList() {

        // Runs on the UI thread; when called from the UI thread runOnUiThread executes the
        // runnable at once. It reloads devices from SessionHelper into the adapter, notifies the
        // new-device listener per device, then sets AppState.isPaused true, the flag ReadyWaiter
        // waits on, turns syncEnabled off and hides any progress dialog.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Vector<BugReport> devices = SessionHelper.getDevices(activity);
                int allMfpDevicesSize = devices.size();
                AccessLogger.getInstance().logDevice("all mfp: " + allMfpDevicesSize, "DEBUG: ");
                listAdapter.setDevices(devices);

                if (allMfpDevicesSize > 0) {
                    for (int i = 0; i < allMfpDevicesSize; i++) {
                        BugReport mfpDevice = devices.elementAt(i);

                        if (newMfpListener != null) {
                            newMfpListener.onNewMfpDeviceAdded(mfpDevice);
                        }
                    }
                }
                // Example: task code 24 sets isPaused false, calls this method, then waitForReady;
                // the join returns once this line has run on the UI thread.
                AppState.isPaused = true;
                AppState.syncEnabled = false;
                hideProgressDialog();
            }
        });
    }

    /**
     * Service method to set the UsbDiscoveryListener field
     */
    private void setUsbListener(UsbDiscoveryListener listener) {
        try {
            usbDiscoveryListener = listener;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host context is cast to UsbDiscoveryListener before setUsbListener is called, so a
        // host activity that does not implement it throws ClassCastException here.
        super.onAttach(context);
        /** the hosting activity listens for USB discovery */
        setUsbListener((UsbDiscoveryListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    The fragment's onCreateView method is when a fragment creates and returns the view hierarchy associated with the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is always returned, but views, the options menu and the instance field are
        // only set up when all permissions are granted; otherwise listView and listAdapter stay
        // null.
        View view = inflater.inflate(R.layout.layout_device_list, container, false);
        activity = (BaseScreen) getActivity();
        if (activity.allRequiredPermissionsGranted()) {
            setHasOptionsMenu(true); //Adding a menu item to action bar
            instance = this;
            initViews(view);
        }
        return view;
    }

    /**
     * Resets global AppState for a fresh start, logs startup, decides from the launching intent
     * whether an accessory still needs handling, then builds the list, adapter, search bar, FAB
     * and swipe-to-refresh. Must run before onResume uses the adapter or accessory flag.
     */
    private void initViews(View view) {

        activity = (BaseScreen) getActivity();
        new NavDrawerItemFragmentActionBar(activity).setActionBar(0);
        AppState.appContext = activity;
        AccessLogger.logLevel = 90009;
        String appVersion = DeviceInfo.getAppVersion(activity);
        AccessLogger.getInstance().logDevice("Starting mobile " + appVersion + "...", "INFO: ");
        AccessLogger.getInstance().logServer("Starting mobile " + appVersion + "...", "INFO: ");
        AppState.setUiHandler(this);
        AppState.setDialogListener(MainScreenController.refreshDeviceStatus());
        AppState.resumePending = true;
        AppState.defaultEnabled = true;

        // An EXIT extra finishes the activity and returns before any list or adapter is created.
        if (activity.getIntent().getBooleanExtra("EXIT", false)) {
            activity.finish();
            return;
        } else if ((activity.getIntent().getAction() != null) && (activity.getIntent().getAction().equals(UsbAccessoryManager.ACTION_USB_ACCESSORY_ATTACHED))) {
            AccessLogger.getInstance().logDevice("accessory attached", "INFO: ");
            accessoryAttachPending = true;
        } else if (new UsbConnector(activity).findAccessory() != null) {
            accessoryAttachPending = false;
        }

        deviceSettings = new ReportHandler(activity);
        deviceRegistry = new PhotoHandler(activity);
        listView = (MultiSelectListView) view.findViewById(R.id.listView);
        listAdapter = new DeviceListAdapter(activity, listView, this);
        listView.setEmptyView(view.findViewById(R.id.emptyListView));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(listAdapter);
        // The adapter gets the same callback so it can open the selection action mode itself, for
        // example from a row control.
        listAdapter.setContextMenuCallback(actionModeCallback);
        searchBar = new SearchViewActionBar(activity);
        bottomBar = new FabAnimator(activity);
        bottomBar.initFab();

        /** initialize swipe to refresh widget */
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshManager = new SwipeRefreshLayoutManager(activity, swipeRefreshLayout);
        swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; discovery reports progress through its own
                // dialogs rather than the refresh indicator.
                swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                startDiscovery();
            }
        });

        // Stores firmware names once per view creation; it runs after the list is set up and does
        // not depend on it.
        FirmwareJob.saveFirmwareNames(activity);

    }

    /*
    When app bar fab clicked, show add devices dialog.
     */
    @Override
    public void onFabClick() {
        // The FAB opens the connection-type chooser.
        showAddDeviceDialog();
    }

    @Override
    public void onDismissDeviceListActiveContextMenu() {
        // Only acts when the adapter reports an open context menu; finishing that mode runs
        // onDestroyActionMode, which clears the selection and repopulates.
        if (listAdapter.getIsContextMenuShown()) {
            actionMode = listAdapter.getActionMode();
            actionMode.finish();
        }
    }

    /*
    Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives configuration changes, so fields such as pendingDevice,
        // pendingIndex and accessoryAttachPending keep their values across them.
        setRetainInstance(true);
    }

    /*
    Device list screen default initialization
     */
    @Override
    public void onResume() {
        super.onResume();

        // AppState.appContext is set in initViews; if permissions are granted but it is null, the
        // else-if below finishes the activity and relaunches it with its own intent so initViews
        // runs again.
        if (activity.allRequiredPermissionsGranted() && AppState.appContext != null) {
            AppState.appContext = activity;
            AppState.defaultEnabled = true;
            new NavDrawerItemFragmentActionBar(activity).setActionBar(0);

            AppState.setUiHandler(this);
            AppState.setCurrentDialog(this);
            AppState.setSecondaryHandler(this);

            // The branches are checked in this order and exactly one runs per resume: pending
            // firmware task, task polling, missing token (registration), first boot (splash),
            // pending accessory, otherwise a plain refresh.
            if (CreateDirectFirmwareTaskScreen.creatingTask) {
                startFirmwareTask();
            } else if (TaskViewScreen.isPOlling) {
                continuePolling();
            } else if (!SessionHelper.hasStoredToken()) {
                // Marking first boot here means that after registration stores a token, the next
                // resume takes the splash branch below.
                AppPreferences.setFirstBoot(activity, true);
                activity.notifyScreenEvent(new ScreenChangeEvent(ScreenChangeEvent.Screen.AGENT_REG, "Screen Event: Starting Connect Screen"));
            } else if (AppPreferences.isFirstBoot(activity)) {
                activity.notifyScreenEvent(new ScreenChangeEvent(ScreenChangeEvent.Screen.AGENT_SPLASH, "Screen Event: Starting SplashScreen"));
                // Cleared right after the splash event so the splash branch runs only once.
                AppPreferences.setFirstBoot(activity, false);
            } else if (accessoryAttachPending && !CreateDirectFirmwareTaskScreen.creatingTask) {
                UsbConnector usbConnector = new UsbConnector(activity);
                UsbAccessoryDevice device = usbConnector.findAccessory();
                if (device != null) {
                    AccessLogger.getInstance().logDevice("device list screen accessory attached", "INFO: ");
                    accessoryAttachPending = false;
                    // The host activity is told about the discovery before handleUsbAttached
                    // starts reading the device.
                    usbDiscoveryListener.onUSBDiscovery();
                    handleUsbAttached();
                } else {
                    populateList();
                }
            } else {
                populateList();
            }
            // Forces onPrepareOptionsMenu to rerun so menu item states follow the refreshed list.
            activity.supportInvalidateOptionsMenu();
        } else if (activity.allRequiredPermissionsGranted() && AppState.appContext == null) {
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
    }

    /*
    Registers the USB receivers
     */
    @Override
    public void onStart() {
        super.onStart();
        // Three receivers are registered here and unregistered in onStop, so USB events are only
        // handled while the fragment is started.
        IntentFilter filter = new IntentFilter("com.galmerio.kfs.comm.device.usb.USB_PERMISSION");
        activity.registerReceiver(usbPermissionReceiver, filter);
        IntentFilter filter2 = new IntentFilter(UsbAccessoryManager.ACTION_USB_ACCESSORY_DETACHED);
        activity.registerReceiver(accessoryDetachReceiver, filter2);
        IntentFilter filter3 = new IntentFilter("android.hardware.usb.action.USB_STATE");
        activity.registerReceiver(usbStateReceiver, filter3);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stored Bluetooth devices and the current pairing device are wiped each time the fragment
        // stops.
        AppPreferences.clearBluetoothDevices(activity);
        AppPreferences.clearCurrentPairingDevice(activity);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onStop still dismiss the wait popup.
        try {
            activity.unregisterReceiver(usbPermissionReceiver);
            activity.unregisterReceiver(accessoryDetachReceiver);
            activity.unregisterReceiver(usbStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        MainScreenController.refreshDeviceStatus().dismissWaitPopup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Offers USB at position 0 and Bluetooth at position 1; the click switch relies on that order.
     * USB only shows an instruction prompt because accessories are picked up from attach
     * broadcasts and onResume; Bluetooth goes to openBluetoothDiscovery.
     */
    private void showAddDeviceDialog() {
        final DialogItem[] items = {
                new DialogItem(
                        getString(R.string.DEVICE_CONNECTION_TYPE_USB), R.drawable.ic_usb_24dp),
                new DialogItem(
                        getString(R.string.DEVICE_CONNECTION_TYPE_BT), R.drawable.ic_bluetooth_24dp)
        };

        ArrayAdapter adapter = new ArrayAdapter<DialogItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // Each row gets its item's icon as a left compound drawable on the default text
                // view.
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, cast to 10 px;
                // density 1.5 gives exactly 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };


        deviceTypeDialog = Dialog.createListDialogWithIcon(activity, R.string.DEVICE_DISCOVERY_TITLE, adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                Dialog.promptMe(activity,
                                        R.string.ADD_DEVICE_USB, R.string.OK_BUTTON,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The OK button only closes the prompt; nothing else
                                                // happens for the USB choice.
                                                return;
                                            }
                                        });
                                break;
                            case 1:
                                openBluetoothDiscovery();
                                break;
                        }
                    }
                });

        deviceTypeDialog.show();
    }


    /**
     * Implements the callback methods from the TaskListener interface
     * when it is intended for the device list fragment.
     *
     * @param taskEvent the TaskEvent object
     */
    @Override
    public void taskEvent(TaskEvent taskEvent) {
        // Dispatches on the task code. Several branches clear AppState.isPaused and then either
        // refresh or block in waitForReady until populateList or scrollToDevice sets it back to
        // true.
        int code = taskEvent.getCode();
        String message = taskEvent.getMessage();
        // deviceName stays empty when no device was tapped, and case 17 then stores its error code
        // under "".
        String deviceName = "";
        if (AppState.lastItem != null) {
            deviceName = AppState.lastItem.getUserName();
        }

        switch (code) {
            case 12:
                // Drops devices from AppState.downloadQueue that are no longer present, then
                // either asks to enable remote services for completed devices or just refreshes.
                SessionHelper.removeMissingDevices(AppState.downloadQueue, activity);
                AppState.isPaused = false;
                AccessLogger.getInstance().logDevice("enable devices: " + (AppState.completedItems == null) + AppState.completedItems.size(), "DEBUG: ");
                if (!AppState.completedItems.isEmpty()) {
                    promptEnableRemoteServices();
                } else {
                    AccessLogger.getInstance().logDevice("populate", "DEBUG: ");
                    populateList();
                }
                break;

            case 13:
                ReportSender.waitForInternet();
                break;

            case 17:
                int deviceError;
                // Maps the HTTP status message to a device error code by exact string match
                // against resources: the HTTP_STATUS_CODE_401 text gives 901, and any unmatched
                // message gives 906. The code is stored under the last tapped device's name and
                // that row is updated.
                if (message.equals(getString(R.string.HTTP_STATUS_CODE_400))) {
                    deviceError = 900;
                } else if (message.equals(getString(R.string.HTTP_STATUS_CODE_401))) {
                    deviceError = 901;
                } else if (message.equals(getString(R.string.HTTP_STATUS_CODE_403))) {
                    deviceError = 902;
                } else if (message.equals(getString(R.string.HTTP_STATUS_CODE_500))) {
                    deviceError = 905;
                } else {
                    deviceError = 906;
                }
                SessionHelper.setDeviceCode(deviceName, deviceError, activity);
                scrollToDevice(deviceName);
                break;

            case 18:
                // Menu and action-mode updates are posted to the main looper so they run on the UI
                // thread whichever thread delivers the event.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activity.supportInvalidateOptionsMenu();
                        if (multiSelectActive && actionMode != null) {
                            /*
                            As long as in an ActionMode, we can call onPrepareActionMode() to update the UI.
                             */
                            actionMode.invalidate();
                        }
                    }
                });
                break;

            case 24:
                AppState.isPaused = false;
                populateList();
                // Blocks the calling thread until populateList's runnable has set
                // AppState.isPaused true.
                waitForReady();
                break;

            case 25:
                if (SessionHelper.hasErrorDevice(activity)) {
                    ReportSender.startSending();
                }
                break;

            case 26:
                // The splash screen is started for a result with SHOW_SCREEN_REQUEST, so
                // cancelling it finishes the host activity in onActivityResult.
                startActivityForResultAsync(new Intent((Context) activity, SplashScreen.class));
                break;

            case 34:
                AppState.isPaused = false;
                // The message carries the device name; scrollToDevice updates that row and sets
                // isPaused true, which lets the following waitForReady return.
                scrollToDevice(message);
                waitForReady();
                break;

            case 44:
                UsbConnector usbConnector = new UsbConnector(activity);
                UsbAccessoryDevice device = usbConnector.findAccessory();
                // Only re-enters USB setup when an accessory is both pending and present;
                // otherwise it refreshes and waits. handleRemoteEnableResponse sends this code
                // when the user closes the result dialog.
                if (accessoryAttachPending && device != null) {
                    accessoryAttachPending = false;
                    handleUsbAttached();
                } else {
                    populateList();
                    waitForReady();
                }
                break;

            default:
                AppState.isPaused = false;
                populateList();
                // After a refresh, queued reports are sent only if some stored device is in an
                // error state.
                if (SessionHelper.hasErrorDevice(activity)) {
                    MainScreenController.refreshDeviceStatus().sendQueuedReports();
                }
                break;
        }
    }

    /**
     * Fires popup event and notify listener
     * @param popupInterface
     */
    private void notifyPopupEventWithState(boolean popupInterface) {
        // Sends task event 5 whose message is "true" or "false"; startDiscovery passes true when
        // an accessory is attached. The dialog listener is re-registered first so the event
        // reaches MainScreenController, and the menu is refreshed afterwards.
        TaskEvent taskEvent = new TaskEvent(5,
                Boolean.toString(popupInterface));
        AppState.setDialogListener(MainScreenController.refreshDeviceStatus());
        activity.notifyPopupEvent(taskEvent);
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * The following methods handle the device list screen menu item.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing before inflating keeps repeated calls from stacking duplicate items; the
        // collapse handler relies on this to bring back items hidden during search.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_device_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.searchDeviceList);

        if (searchBar != null) {
            searchBar.setSearchViewActionBar(searchItem);
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding search hides the FAB and every other menu item, leaving only the
                    // search field.
                    bottomBar.toggleFab(View.GONE);
                    hideOtherMenuItems(menu, searchItem);
                    searchBar.setmSearchViewVisibility(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing ends filtering, reloads the full list and rebuilds the menu,
                    // which restores the hidden items.
                    isFiltering = false;
                    populateList();
                    bottomBar.toggleFab(View.VISIBLE);
                    activity.supportInvalidateOptionsMenu();
                    return true;
                }
            });

            /**
             * Search listener
             */
            searchBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {

                    // Filters only on submit and ignores an empty query. A device matches when the
                    // query is a case-insensitive substring of its user name or OS version, so
                    // "lab" matches "Lab-2".
                    if (!query.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isFiltering tells scrollToDevice to search the adapter's
                                // filtered list instead of the full store.
                                isFiltering = true;
                                Vector<BugReport> devices = SessionHelper.getDevices(activity);
                                Vector<BugReport> searchDevices = new Vector<>();

                                for (BugReport device : devices) {
                                    if (device.getUserName().toLowerCase().contains(query.toLowerCase()) || device.getOsVersion().toLowerCase().contains(query.toLowerCase())) {
                                        searchDevices.add(device);
                                    }
                                }

                                listAdapter.setDevices(searchDevices);
                                // With no matches the adapter is empty and the empty-list
                                // placeholder is hidden, so a failed search shows a blank list
                                // rather than the no-devices view.
                                if (searchDevices.size() == 0) {
                                    /** hide the list's empty view */
                                    getView().findViewById(R.id.emptyListView).setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the SearchView's default handling; the list
                    // changes only on submit.
                    return false;
                }
            });
        }
    }

    /**
     * Utility method to hide all menu items except the clicked search menu item.
     *
     * @param menu
     * @param clickedItem
     */
    private void hideOtherMenuItems(Menu menu, MenuItem clickedItem) {
        // Items are compared by reference, so only the exact search MenuItem instance stays
        // visible.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != clickedItem) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // If any of the three items is missing from the menu, or permissions are not all granted,
        // item states and the FAB are left unchanged.
        super.onPrepareOptionsMenu(menu);
        MenuItem sendItem = menu.findItem(R.id.sendAllFILES);
        MenuItem deleteItem = menu.findItem(R.id.deleteAllFILES);
        MenuItem cameraItem = menu.findItem(R.id.Camera);

        if (activity.allRequiredPermissionsGranted() && sendItem != null && deleteItem != null && cameraItem != null) {
            boolean hasDevices = hasEnabledDevice();
            sendItem.setEnabled(hasDevices);
            deleteItem.setEnabled(hasDevices);
            if (DeviceInfo.hasCamera(activity)) {
                // The camera item needs both camera hardware and at least one stored device.
                boolean enableCamera = MfpDeviceHandler.getInstance(activity).getAllDevices().isEmpty() ? false : true;
                cameraItem.setEnabled(enableCamera);
            } else {
                cameraItem.setEnabled(false);
            }
            updateBottomBar();
        }
    }

    private void updateBottomBar() {
        if (bottomBar != null && listAdapter != null) {
            // The FAB hides while SavingMonitor reports retrieval in progress or while the adapter
            // shows its context menu, and shows otherwise.
            if (SavingMonitor.getInstance().isRetrieving || listAdapter.getIsContextMenuShown()) {
                bottomBar.toggleFab(View.GONE);
            } else {
                bottomBar.toggleFab(View.VISIBLE);
            }
        }
    }

    private boolean hasEnabledDevice() {
        for (BugReport device : SessionHelper.getDevices(activity)) {
            // Returns at the first device with stored reports or photos; an empty list, or
            // handlers not yet created by initViews, gives false.
            if (deviceSettings != null && deviceRegistry != null && (deviceSettings.hasReports(device) || deviceRegistry.hasPhotos(device))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.sendAllFILES:
                // Send-all skips any local dialog: it resets the cancel flag and hands task code
                // 29 straight to the controller registered as dialog listener.
                TaskEvent sendAllEvent = new TaskEvent(29, "");
                AppState.setDialogListener(MainScreenController.refreshDeviceStatus());
                AppState.cancelRequested = false;
                AppState.dialogListener.onTaskResult(sendAllEvent);
                return true;

            case R.id.deleteAllFILES:
                confirmDeleteAll();
                return true;

            case R.id.Camera:
                // Lets the camera screen offer device selection; the menu selection result is
                // whatever openCameraScreen returns.
                ImageSaveScreen.allowDeviceSelect = true;
                boolean ok = PermissionManager.openCameraScreen(activity, false);
                return ok;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openBluetoothDiscovery() {
        // Without a Bluetooth adapter nothing happens. With Bluetooth off the system enable
        // request uses code 1006, and onActivityResult opens DeviceDiscoveryScreen only after
        // RESULT_OK.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(activity, DeviceDiscoveryScreen.class);
                activity.startActivity(intent);
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBTIntent, 1006);
            }
        }
    }

    private void confirmDeleteAll() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Confirmation before deleteAllDevices; the negative button has no listener and
                // only closes the dialog.
                Dialog.questionMe(activity, R.string.DEVICES_DELETE_ALL_CONFIRMATION, R.string.MENU_DELETE, R.string.STATUS_NO_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAllDevices();
                            }
                        }, null);
            }
        });
    }

    private void showProgress() {
        // Shows an untitled progress dialog from any thread; deleteAllDevices dismisses it when
        // done.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog.showProgressDialog(activity, "");
            }
        });
    }

    /**
     * Chooses how to look for devices. An attached accessory nulls bluetoothAdapter and sets
     * popupInterface. A stored NSD session on another subnet turns default mode off. In default
     * mode, Wi-Fi Direct starts WiFiDiscoveryService, otherwise the popup is sent. Outside default
     * mode Bluetooth, then USB, is tried.
     */
    private void startDiscovery() {
        // Discarding the previous target keeps names from an earlier remote-services prompt out of
        // this run.
        remoteServiceTarget = new String();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        UsbConnector connector = new UsbConnector(activity);
        UsbAccessoryDevice usbDevice = connector.findAccessory();
        boolean popupInterface = false;

        if (usbDevice != null) {
            bluetoothAdapter = null;
            popupInterface = true;
        }

        SessionInfo session = NsdStore.getInstance(activity).getNsdService();

        if (AppState.defaultEnabled && session != null) {
            String url = session.getName();
            // Compares the phone's Wi-Fi IP with the stored session name; a mismatch turns default
            // mode off for this and later runs until initViews or onResume sets it again.
            if (!SessionHelper.isSameSubnet(SessionHelper.getWifiIpAddress(activity), url)) {
                AppState.defaultEnabled = false;
            }
        }

        boolean hasWifiDevice = hasWifiDevice();
        boolean hasWifiDirect = SessionHelper.checkWifiDirect(activity);

        if (AppState.defaultEnabled && !hasWifiDevice) {
            boolean connectedToUsbOrBt = false;

            // An ongoing Bluetooth SPP connection to any stored device, while AppState.wifiOnly is
            // set, blocks Wi-Fi discovery and shows the USB/Bluetooth-in-use prompt instead.
            if (!MfpDeviceHandler.getInstance(activity).getBluetoothDevices().isEmpty()) {
                /** check for an ongoing bluetooth connection */
                for (BugReport device : MfpDeviceHandler.getInstance(activity).getAllDevices()) {
                    if (BluetoothSppConnection.getInstance() != null && BluetoothSppConnection.getInstance().isConnectedTo(device.getUserName()) && AppState.wifiOnly) {
                        connectedToUsbOrBt = true;
                        break;
                    }
                }
            }

            if (connectedToUsbOrBt) {
                showUsbBtOngoing();
            } else if (hasWifiDirect) {
                /** create the receiver of the service results */
                mReceiver = new WiFiResultReceiver(new Handler());
                // The "receiver" extra carries the ResultReceiver the service reports back
                // through; the "activity" extra is the command string, "start discovery" here and
                // "authenticate device" from the auth dialog.
                wifiIntent = new Intent(Intent.ACTION_SYNC, null, activity, WiFiDiscoveryService.class);
                /** send results from the service */
                wifiIntent.putExtra("receiver", mReceiver);
                wifiIntent.putExtra("activity", "start discovery");
                /** start the wifi discovery */
                activity.startService(wifiIntent);
            } else {
                notifyPopupEventWithState(false);
            }
        } else if (AppState.defaultEnabled && hasWifiDevice) {
            if (hasWifiDirect) {
                /** create the receiver of the service results */
                mReceiver = new WiFiResultReceiver(new Handler());
                wifiIntent = new Intent(Intent.ACTION_SYNC, null, activity, WiFiDiscoveryService.class);
                /** send results from the service */
                wifiIntent.putExtra("receiver", mReceiver);
                wifiIntent.putExtra("activity", "start discovery");
                /** start the wifi discovery */
                activity.startService(wifiIntent);
            } else {
                notifyPopupEventWithState(false);
            }
        } else if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                notifyPopupEventWithState(popupInterface);
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // If the user enables Bluetooth, onActivityResult sees request 10001 with
                // RESULT_OK and sends the popup event with false.
                activity.startActivityForResult(enableBTIntent, 10001);
            }
        } else if (usbDevice != null) {
            // Reached only when default mode is off and an accessory is attached.
            notifyPopupEventWithState(true);
        }
    }

    /**
     * Checks if a wifi device is stored while the default mode is enabled
     *
     * @return True if a wifi device exists and the default mode is enabled
     */
    private boolean hasWifiDevice() {
        // The loop stops at the first Wi-Fi device; it returns true only if default mode is still
        // on at that point, otherwise false.
        for (BugReport device : MfpDeviceHandler.getInstance(activity).getAllDevices()) {
            if (device.getConnectionType() == BugReport.ConnectionType.WIFI) {
                if (AppState.defaultEnabled) {
                    return true;
                }

                break;
            }
        }

        return false;
    }

    private void showUsbBtOngoing() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A null listener means OK only closes the prompt.
                Dialog.promptMe(activity, R.string.USB_BT_ONGOING, R.string.OK_BUTTON, null);
            }
        });
    }

    private void deleteAllDevices() {
        showProgress();
        // Reports and photos are deleted on a background thread; the devices stay stored, and UI
        // updates are posted back to the UI thread when the loop ends.
        new Thread() {
            public void run() {
                for (BugReport device : MfpDeviceHandler.getInstance(activity).getAllDevices()) {
                    // Fresh handler instances are created per device here rather than reusing the
                    // fields, so this works even if initViews never created them.
                    new ReportHandler(activity).deleteOldReports(device);
                    new PhotoHandler(activity).deletePhotos(device);
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Dialog.dismissProgressDialog();
                        activity.supportInvalidateOptionsMenu();
                        populateList();
                    }
                });
            }
        }.start();
    }

    private void waitForReady() {
        // Starts ReadyWaiter and joins it, blocking the calling thread until AppState.isPaused is
        // true; since the waiter sleeps a second between checks, the return can lag the flag by up
        // to a second. An interrupt during the join is printed and the method returns.
        try {
            readyWaiter = new ReadyWaiter();
            readyWaiter.start();
            readyWaiter.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void screenChangeEvent(ScreenChangeEvent event) {
        // Screens other than the three handled here are ignored.
        ScreenChangeEvent.Screen screen = event.getScreen();

        switch (screen) {
            case AGENT_REG:
                AccessLogger.getInstance().logDevice("Starting Agent Registration Screen", "DEBUG: ");
                Intent intent = new Intent(activity, UserLoginScreen.class);
                // Registration clears the whole task and the activity is finished, so back
                // navigation cannot return to the device list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityAsync(intent);
                activity.finish();
                break;

            case AGENT_SPLASH:
                AccessLogger.getInstance().logDevice("Starting Agent Registration Screen", "DEBUG: ");
                startActivityAsync((new Intent((Context) activity, SplashScreen.class)));
                break;

            case DEVICE_LIST:
                AccessLogger.getInstance().logDevice("Starting Device List Screen", "DEBUG: ");
                Intent intent2 = new Intent(activity, NavDrawerMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and
                // removes screens above it.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityAsync(intent2);
                break;
        }
    }

    private void startActivityAsync(final Intent intent) {
        // The start call is made from a new thread, so the caller returns immediately.
        new Thread() {
            public void run() {
                activity.startActivity(intent);
            }
        }.start();
    }

    private void startActivityForResultAsync(final Intent intent) {
        new Thread() {
            public void run() {
                activity.startActivityForResult(intent, SHOW_SCREEN_REQUEST);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Three request codes are handled: the splash result, the Bluetooth enable from
        // startDiscovery (10001) and the Bluetooth enable from openBluetoothDiscovery (1006). The
        // last two act only on RESULT_OK.
        if (requestCode == SHOW_SCREEN_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                activity.finish();
            }
        } else if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                notifyPopupEventWithState(false);
            }
        } else if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                activity.startActivity(new Intent(activity, DeviceDiscoveryScreen.class));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSwipeDeleteDevice(BugReport device) {
        /* Called when a row is swiped away for deletion */
        Vector<BugReport> listItems = new Vector<BugReport>();
        // A null device is ignored; otherwise the one swiped device goes through the same
        // confirmation and checks as a multi-selection.
        if (device != null) {
            listItems.add(device);
            deleteInProgress = true;

            deleteDevices(listItems);
            deleteInProgress = false;
        }
    }

    private void deleteDevices(final Vector<BugReport> devices) {
        // An empty selection, for example delete pressed with nothing checked, returns without
        // showing the confirmation.
        if(devices.isEmpty()) { return; }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog.questionMe(activity, R.string.DEVICES_DELETE_CONFIRMATION, R.string.MENU_DELETE, R.string.STATUS_NO_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion happens only after the user confirms; the negative
                                // button just closes the dialog.
                                performDelete(devices);
                            }
                        }, null);
            }
        });
    }

    private void performDelete(final Vector<BugReport> devices) {
        boolean deviceWithError = false;

        // Stops at the first blocking device. A device blocks if it has queued reports, is in an
        // error state, is the one Bluetooth SPP is connected to, or if the shared USB connection
        // is open for any device. Example: deleting A and B where B has queued reports removes
        // neither.
        for (BugReport device : devices) {
            deviceWithError = ReportQueue.hasPendingReports(device);
            if (deviceWithError) {
                break;
            }

            deviceWithError = SessionHelper.isDeviceInErrorState(device);
            if (deviceWithError) {
                break;
            }

            if (BluetoothSppConnection.getInstance() != null) {
                deviceWithError = BluetoothSppConnection.getInstance().isConnectedTo(device.getUserName());
            }

            if (deviceWithError) {
                break;
            }

            if (UsbConnection.getInstance() != null) {
                deviceWithError = UsbConnection.getInstance().isOpen();
            }

            if (deviceWithError) {
                break;
            }
        }

        // One blocked device cancels the whole batch, shows an error and clears the selection when
        // the user presses OK.
        if (deviceWithError) {
            activity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                    Dialog.promptMe(activity, R.string.DEVICES_DELETE_ERROR, R.string.STATUS_OK_BUTTON,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setAllItemSelection(false);
                                }
                            });
                }
            });
        } else {
            for (BugReport device : devices) {
                MfpDeviceHandler.getInstance(activity).removeDevice(device);
                // Removing a device with a non-empty status also deletes the stored NSD service
                // record.
                if (!device.getStatus().isEmpty()) {
                    NsdStore.getInstance(activity).deleteNsdService();
                }
            }
            populateList();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Dialog.promptMe(activity, R.string.DEVICES_DELETE_OK, R.string.STATUS_OK_BUTTON, null);
                }
            });
            // Refreshes the menu so send, delete and camera states follow the shorter list.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The first long-press checks the pressed row and opens the action mode unless the adapter
        // already shows one. Later long-presses toggle all: with 5 rows and 3 checked all become
        // checked, and with all 5 checked all are cleared.
        if (!multiSelectActive) {
            /** a selection has been made */
            multiSelectActive = true;
            listView.setItemChecked(position, true);
            if (!listAdapter.getIsContextMenuShown()) {
                actionMode = activity.startSupportActionMode(actionModeCallback);
                listAdapter.setActionMode(actionMode);
            }
        } else {
            if (listView.getCheckedCount() == listView.getCount()) {
                setAllItemSelection(false);
            } else {
                setAllItemSelection(true);
            }
        }

        // Uses the adapter's action mode when none was started here or the adapter owns the open
        // one, so the invalidate below refreshes the title and delete item.
        if (actionMode == null || listAdapter.getIsContextMenuShown()) {
            /* use the action mode held by the adapter */
            actionMode = listAdapter.getActionMode();
        }
        actionMode.invalidate();
        return true;
    }

    public void setAllItemSelection(boolean select){
        if(select) {
            listView.selectAll();
        } else {
            listView.unselectAll();
        }
        // Redraws every row so avatar icons follow the new check state.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap redraws the row avatar: checked rows get a blue check; unchecked
        // rows go back to a blue register icon when the device attaches screenshots, or a grey
        // printer icon otherwise. Outside selection mode the tap opens the device popup.
        if (view != null) {

            if (multiSelectActive) {
                /** set check and uncheck icons */
                ImageView avatarIcon = (ImageView) view.findViewById(R.id.deviceAvatarIcon);
                ImageView avatarCircle = (ImageView) view.findViewById(R.id.deviceAvatarCircle);
                if (listView.isItemChecked(position)) {
                    avatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
                    avatarCircle.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.blue_600));
                } else {
                    avatarIcon.clearColorFilter();
                    BugReport deviceAt = listAdapter.getItem(position);
                    if (deviceAt.isAttachScreenshot()) {
                        avatarCircle.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.blue_600));
                        avatarIcon.setImageResource(R.drawable.ic_register_device_24dp);
                    } else {
                        avatarIcon.setImageResource(R.drawable.ic_print_24dp);
                        avatarCircle.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_400));
                    }
                }

                if (actionMode == null || listAdapter.getIsContextMenuShown()) {
                    actionMode = listAdapter.getActionMode();
                }
                actionMode.invalidate();
            } else {
                // The tapped device is kept in AppState.lastItem; task code 17 and
                // handleSaveDevices read it later.
                AppState.lastItem = listAdapter.getItem(position);
                AppState.appContext = activity;
                TaskEvent taskEvent = new TaskEvent(0,
                        "Popup event: Device is clicked");
                activity.notifyPopupEvent(taskEvent);
                // The row is unchecked after opening the popup so a normal tap leaves no checked
                // state behind.
                listView.setItemChecked(position, false); /** clear the check state of the clicked row */
            }
        }
    }

    /**
     * Updates one row in place rather than scrolling: it finds the named device in the filtered
     * adapter list or the full store, finds its row index, swaps in the device, and rebinds the
     * row if it is visible. An unknown name leads to a full populateList.
     */
    private void scrollToDevice(String deviceName) {
        int top;
        Vector<BugReport> devices;

        if (isFiltering) {
            devices = listAdapter.getDevices();
        } else {
            devices = SessionHelper.getDevices(activity);
        }

        BugReport device = null;

        for (int i = 0; i < devices.size(); i++) {
            BugReport candidate = devices.elementAt(i);
            if (candidate.getUserName().equals(deviceName)) {
                device = candidate;
                break;
            }
        }

        top = -1;

        for (int i = 0; i < listView.getCount(); i++) {
            BugReport current = (BugReport) listAdapter.getDevices().elementAt(i);
            if (current.getUserName().equals(deviceName)) {
                top = i;
                break;
            }
        }

        if (device != null) {
            listAdapter.setItemAt(top, device);
            if (top >= listView.getFirstVisiblePosition() &&
                    top <= listView.getLastVisiblePosition()) {
                // Child views are indexed from the first visible row; with the device at position
                // 7 and position 5 first visible, the row is child 2.
                final View view = listView.getChildAt(top - listView.getFirstVisiblePosition());
                final int finalTop = top;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Passing the existing row view to getView rebinds just that row without
                    // notifying the whole adapter.
                    listAdapter.getView(finalTop, view, listView);
                    }
                });
            }
        } else {
            populateList();
        }

        // Releases any waitForReady that task codes 17 or 34 started.
        AppState.isPaused = true;
    }

    public void setNewMfpDeviceAddedListener(OnNewMfpDeviceAddedListener listener) {
        // populateList calls this listener for each stored device on every refresh.
        newMfpListener = listener;
    }

    public OnNewMfpDeviceAddedListener getNewMfpDeviceAddedListener() {

        return newMfpListener;
    }

    private void handleUsbAttached() {
        //Stop if the same device is already connected over bluetooth
        UsbConnector usbConnector = new UsbConnector(activity);
        // Stops with the in-use prompt if Bluetooth SPP is already connected to the accessory's
        // serial, so the same device is not set up twice.
        UsbAccessoryDevice device = usbConnector.findAccessory();

        if (device != null && BluetoothSppConnection.getInstance() != null) {
            if (BluetoothSppConnection.getInstance().isConnectedTo(device.getSerial())) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Dialog.promptMe(activity, R.string.USB_BT_ONGOING, R.string.OK_BUTTON, null);
                    }
                });

                return;
            }
        }

        // Progress stays visible until a later step in the device-event chain dismisses it.
        showPendingProgress();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Vector<BugReport> devices = new Vector<>();
                // Reads the accessory as one device and asks DeviceManager for its info with this
                // fragment as listener; the reply arrives in deviceEvent as code 103.
                BugReport device = new UsbConnector(activity).discoverDevice();
                if (device != null) {
                    devices.add(device);
                    DeviceManager deviceManager = new DeviceManager(activity);
                    DeviceManager.setDeviceEventListener(DeviceListScreen.this);
                    DeviceManager.setInstance(deviceManager);
                    deviceManager.getDeviceInfo(devices);
                }
            }
        });
    }

    private void startFirmwareTask() {
        Intent intent = new Intent(activity, CreateDirectFirmwareTaskScreen.class);
        // Reopens the firmware task screen with the action that makes it send the file; onResume
        // takes this branch while creatingTask is set.
        intent.setAction("SEND_FW_FILE");
        activity.startActivity(intent);
    }

    private void continuePolling() {
        Intent intent = new Intent(activity, TaskViewScreen.class);
        // Reopens the task view with its CONTINUE_POLLING action so polling resumes after the
        // fragment returns.
        intent.setAction(TaskViewScreen.CONTINUE_POLLING);
        activity.startActivity(intent);
    }

    private void promptEnableRemoteServices() {
        Vector<String> devices = new Vector<String>();
        remoteServiceTarget = new String();

        // Collects each completed device's name once, in first-seen order: completed items A, B, A
        // give "A, B, " before trimming.
        for (int i = 0; i < AppState.completedItems.size(); i++) {
            BugReport device = AppState.completedItems.elementAt(i);
            if (devices.indexOf(device.getUserName()) < 0) {
                devices.add(device.getUserName());
            }
        }

        for (String device : devices) {
            remoteServiceTarget += device + ", ";
        }

        if (!remoteServiceTarget.isEmpty()) {
            StringBuilder sb = new StringBuilder(remoteServiceTarget);
            // Removes the trailing ", " left by the loop, turning "A, B, " into "A, B".
            sb.delete(sb.length() - 2, sb.length());
            remoteServiceTarget = sb.toString();
        } else {
            // With no completed device names the prompt shows the stored NSD session URL instead
            // and marks pendingDevice as a Wi-Fi device; without a session the target is empty.
            SessionInfo session = NsdStore.getInstance(activity).getNsdService();
            if (session != null) {
                remoteServiceTarget = session.getUrl();
                if (pendingDevice != null) {
                    pendingDevice.setConnectionType(BugReport.ConnectionType.WIFI);
                }
            } else {
                remoteServiceTarget = "";
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The Enable button shows progress and starts the request loop; Cancel clears
                // completedItems so the same devices are not offered again.
                activeDialog = Dialog.questionMe(activity,
                        getResources().getString(R.string.REMOTE_SERVICES_ENABLE_CONFIRMATION, remoteServiceTarget), R.string.STATUS_ENABLE_BUTTON, R.string.STATUS_CANCEL_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showPendingProgress();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        startEnableRemoteServices();
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppState.completedItems.clear();
                                dialog.dismiss();
                            }
                        });
                activeDialog.show();
            }
        });
    }

    private void enableNextRemoteService() {
        // Sends the remote-services request for pendingDevice with this fragment as listener; the
        // reply comes back as device event 106 into handleRemoteEnableResponse.
        DeviceManager deviceManager = new DeviceManager(activity);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        deviceManager.setRemoteServicesStatus(pendingDevice, false);
    }

    private void startEnableRemoteServices() {
        remoteServiceTarget = new String();

        if (!AppState.completedItems.isEmpty()) {
            // Processing runs from the last completed item down to the first. With 3 items,
            // pendingDevice becomes item 2 and pendingIndex 1; replies then send items 1 and 0,
            // and the reply after that, with pendingIndex -1, shows the result. With 1 item
            // pendingIndex starts at -1.
            pendingIndex = AppState.completedItems.size() - 2;
            try {
                // With an empty completedItems, pendingDevice and pendingIndex keep their earlier
                // values, such as the device promptEnableRemoteServices marked as Wi-Fi.
                pendingDevice = AppState.completedItems.lastElement();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        enableNextRemoteService();
    }

    @Override
    public void deviceEvent(DeviceEvent deviceEvent) {
        // Events carry a code choosing the handler, an int result argument and an untyped payload;
        // codes not listed are ignored.
        int type = deviceEvent.getCode();
        int eventArg = deviceEvent.getValue();
        Object payload = deviceEvent.getData();

        switch (type) {
            case 101:
                handleSaveDevices(eventArg, payload);
                break;

            case 103:
                handleDeviceInfoResponse(eventArg, payload);
                break;

            case 105:
                requestServerInfo();
                break;

            case 106:
                handleRemoteEnableResponse(eventArg, payload);
                break;

            case 115:
                handleConsumableResponse(eventArg, payload);
                break;

            case 116:
                handleCounterResponse(eventArg, payload);
                break;

            default:
                break;
        }
    }

    private void handleSaveDevices(int eventArg, Object payload) {

        // eventArg 1000 carries the device list, which becomes AppState.downloadQueue. A non-empty
        // list continues with the connection and registration status request; an empty list with
        // completed items and an accessory leads to the remote-services prompt; anything else
        // stops and refreshes.
        if (eventArg == 1000) {
            AccessLogger.getInstance().logDevice("Saving devices...", "DEBUG: ");
            // The payload is cast unchecked to a device vector; a different payload type would
            // fail on first element use rather than here.
            AppState.downloadQueue = ((Vector<BugReport>) payload);
            boolean hasUsb = (new UsbConnector(activity).findAccessory() != null);

            if (!AppState.downloadQueue.isEmpty()) {
                DeviceManager deviceManager = new DeviceManager(AppState.appContext);
                DeviceManager.setDeviceEventListener(this);
                DeviceManager.setInstance(deviceManager);
                deviceManager.getConnectionAndRegistrationStatus(AppState.downloadQueue);
            } else if (!AppState.completedItems.isEmpty() && hasUsb) {
                Dialog.dismissProgressDialog();
                accessoryAttachPending = true;
                promptEnableRemoteServices();
            } else {
                Dialog.dismissProgressDialog();
                AppState.downloadQueue = null;
                AccessLogger.getInstance().logDevice("Failed in getting device info.", "DEBUG: ");
                populateList();
            }
        } else if (eventArg == 1001) {
            Dialog.dismissProgressDialog();
            AppState.downloadQueue = null;
            AccessLogger.getInstance().logDevice("Failed in getting device info.", "DEBUG: ");
            populateList();
        } else if (eventArg == 1003) {
            boolean hasUsb = (new UsbConnector(activity).findAccessory() != null);
            if (hasUsb) {
                Dialog.dismissProgressDialog();
                accessoryAttachPending = false;
                AccessLogger.getInstance().logDevice("Proceeding to enable remote services", "DEBUG: ");
                if (AppState.completedItems.isEmpty()) {
                    AppState.completedItems.add(AppState.lastItem);
                }
                promptEnableRemoteServices();
                accessoryAttachPending = true;
            }
        }
    }

    private void handleDeviceInfoResponse(int eventArg, Object payload) {
        // For each returned device the stored copy is looked up by getDeviceBySerial with the
        // device's user name. Only devices already stored go into the registration-status request,
        // but every returned device is saved.
        if (eventArg == 1000) {
            MfpDeviceHandler sh = MfpDeviceHandler.getInstance(AppState.appContext);
            final Vector<BugReport> devices = (Vector<BugReport>) payload;
            Vector<BugReport> finalList = new Vector<BugReport>();

            // Keep the stored screenshot setting
            if (!devices.isEmpty()) {
                for (BugReport device : devices) {
                    BugReport existingDevice = sh.getDeviceBySerial(device.getUserName());
                    if (existingDevice != null) {
                        // The stored screenshot setting wins: a device returned with screenshots
                        // on while the stored copy has them off is saved with screenshots off and
                        // anonymous off.
                        if (device.isAttachScreenshot() != existingDevice.isAttachScreenshot()) {
                            device.setAttachScreenshot(existingDevice.isAttachScreenshot());
                            if (!existingDevice.isAttachScreenshot()) {
                                device.setAnonymous(false);
                            }
                        }
                        finalList.add(device);
                    }

                    SessionHelper.saveDevice(device, activity, true);
                }
                DeviceManager deviceManager = new DeviceManager(AppState.appContext);
                DeviceManager.setDeviceEventListener(this);
                DeviceManager.setInstance(deviceManager);
                deviceManager.setRegistrationStatus(finalList);
            } else {
                Dialog.dismissProgressDialog();
                populateList();
            }
        } else {
            // Any result other than 1000 refreshes every device in downloadQueue from the store
            // and ends the chain with a list refresh.
            SessionHelper.refreshAllDevices(AppState.downloadQueue, activity);
            Dialog.dismissProgressDialog();
            populateList();
        }
    }

    private void requestServerInfo() {
        // The "isGetServerInfoCalled" preference selects the path: when it is false, server info
        // is requested and network event 120 then calls sendConfigToDevices; when it is true, the
        // consumables step starts at once.
        if (!AppPreferences.isStateServerEnvironment(activity, "isGetServerInfoCalled")) {
            /**
             * Send/Receive event from and to HttpInternalService
             */
            HttpInternalService.setNetConnectionListener(this);
            HttpInternalService.setNetConnectionListener(this);
            HttpService.getServerInfo(activity, AppState.deviceId);
        } else {
            //Go directly to counters and consumables.
            sendConfigToDevices();
        }
    }

    private void sendConfigToDevices() {
        // Requests consumables for every device in downloadQueue; the reply arrives as device
        // event 115.
        DeviceManager deviceManager = new DeviceManager(activity);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        deviceManager.getConsumables(AppState.downloadQueue);
    }

    private void handleConsumableResponse(int eventArg, Object payload) {
        // Consumables are uploaded only when the queue is non-empty and the
        // "isSendCountersAndConsumables" preference is set; eventArg 1004 additionally needs no
        // earlier consumable upload. Every other case goes straight to the counters request.
        boolean isStateServerEnvironment = AppPreferences.isStateServerEnvironment(activity, "isSendCountersAndConsumables");

        if (eventArg == 1000) {
            Vector<BugReport> deviceList = AppState.downloadQueue;

            if (deviceList != null && !deviceList.isEmpty() && isStateServerEnvironment) {
                sendConsumables(deviceList);
            } else {
                sendDeviceInfo();
            }
        } else if (eventArg == 1004) {
            Vector<BugReport> deviceList = AppState.downloadQueue;
            boolean hasConsumableUpload = AppPreferences.isCountersAndConsumablesUploadState(activity, "hasConsumableUpload");

            if (deviceList != null && !deviceList.isEmpty() && isStateServerEnvironment && !hasConsumableUpload) {
                sendConsumables(deviceList);
            } else {
                sendDeviceInfo();
            }
        } else {
            sendDeviceInfo();
        }

        AccessLogger.getInstance().logDevice("Consumable Response: " + String.valueOf(eventArg), "INFO: ");
    }

    private void sendConsumables(Vector<BugReport> deviceList) {

        // The network listener is re-registered before each per-device upload, so replies reach
        // this fragment's netConnectionEvent.
        for (BugReport device : deviceList) {
            /** event from and to HttpInternalService */
            HttpInternalService.setNetConnectionListener(this);
            /** connect to the server async */
            SessionHelper.sendConsumables(activity, device);
        }
    }

    private void handleCounterResponse(int eventArg, Object payload) {
        // Mirrors the consumables logic for counters, with eventArg 1005 and the
        // "hasCounterUpload" preference. When nothing is uploaded the chain ends by dismissing
        // progress and refreshing.
        boolean isStateServerEnvironment = AppPreferences.isStateServerEnvironment(activity, "isSendCountersAndConsumables");

        if (eventArg == 1000) {
            Vector<BugReport> deviceList = AppState.downloadQueue;

            if (deviceList != null && !deviceList.isEmpty() && isStateServerEnvironment) {
                sendCounterList(deviceList);
            } else {
                Dialog.dismissProgressDialog();
                populateList();
            }
        } else if (eventArg == 1005) {
            Vector<BugReport> deviceList = AppState.downloadQueue;
            boolean hasCounterUpload = AppPreferences.isCountersAndConsumablesUploadState(activity, "hasCounterUpload");

            if (deviceList != null && !deviceList.isEmpty() && isStateServerEnvironment && !hasCounterUpload) {
                sendCounterList(deviceList);
            } else {
                Dialog.dismissProgressDialog();
                populateList();
            }
        } else {
            Dialog.dismissProgressDialog();
            populateList();
        }

        AccessLogger.getInstance().logDevice("Counter Response: " + String.valueOf(eventArg), "INFO: ");
    }

    private void sendCounterList(Vector<BugReport> deviceList) {
        // One counter upload per queued device; each reply comes back through netConnectionEvent.
        for (BugReport device : deviceList) {
            /** event from and to HttpInternalService */
            HttpInternalService.setNetConnectionListener(this);
            /** connect to the server async */
            SessionHelper.sendCounters(activity, device);
        }
    }

    private void handleRemoteEnableResponse(int eventArg, Object payload) {
        // While pendingIndex is 0 or more, each reply adds the device's name when eventArg is
        // 1001, moves pendingDevice to completedItems[pendingIndex], counts down and sends the
        // next request.
        if (pendingIndex > -1) {
            if (eventArg == 1001 && !pendingDevice.getUserName().isEmpty()) {
                remoteServiceTarget +=  pendingDevice.getUserName() + " ";
            }

            try {
                pendingDevice = AppState.completedItems.elementAt(pendingIndex);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            pendingIndex--;
            enableNextRemoteService();
        } else {
            // The final reply clears completedItems and shows success or failure chosen from this
            // reply's eventArg alone, while remoteServiceTarget carries every name collected
            // across replies.
            int resultCode;
            String alert;
            String title;
            if (eventArg == 1001 && !pendingDevice.getUserName().isEmpty()) {
                remoteServiceTarget +=  pendingDevice.getUserName() + " ";
            }
            AppState.completedItems.clear();
            Dialog.dismissProgressDialog();

            if (eventArg == 1000) {
                title = "INFO: ";
                resultCode = R.string.REMOTE_SERVICES_ENABLE_SUCCESS;
                alert = "Successfully enabled remote services.";
            } else {
                title = "ERROR: ";
                resultCode = R.string.REMOTE_SERVICES_ENABLE_FAILED;
                alert = "Failed to enable remote services for ";
            }

            AccessLogger.getInstance().logServer(alert + remoteServiceTarget, title);

            final int finalResultCode = resultCode;
            activity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                    Dialog.promptMe(activity,
                            getResources().getString(finalResultCode, remoteServiceTarget), R.string.STATUS_OK_BUTTON,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppState.completedItems.clear();

                                    TaskEvent taskEvent = new TaskEvent(44, "");
                                    // Closing the result dialog sends task code 44 to the current
                                    // dialog handler; for this fragment that re-checks for a
                                    // pending accessory or refreshes the list.
                                    AppState.getCurrentDialog().taskEvent(taskEvent);
                                }
                            });
                }
            });
        }
    }

    private void showPendingProgress() {
        // Shows an untitled progress dialog on the UI thread; used by USB setup, the
        // remote-services loop and the Wi-Fi service results.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog.showProgressDialog(activity, "");
            }
        });
    }

    private void hideProgressDialog() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Dismissing only when the dialog is showing lets populateList and the USB
                // receivers call this whether or not progress was shown.
                if (Dialog.progressWaitDialogIsShowing()) {
                    Dialog.dismissProgressDialog();
                }
            }
        });
    }

    @Override
    public void netConnectionEvent(NetworkEvent networkEvent) {
        // Network replies are dispatched by request id; other ids are ignored.
        new ArrayList<>();

        switch (networkEvent.getRequestId()) {
            case 118:
                /**
                 * Store the result and request the counters from the devices.
                 */
                BugReport counterDevice = (BugReport) networkEvent.getData();
                if (counterDevice != null) {
                    // Stores the reply's HTTP status under the device name, then requests
                    // counters; with several devices each reply sends its own counters request.
                    SessionHelper.setCounter(counterDevice.getUserName(), networkEvent.getStatusCode());
                }

                sendDeviceInfo();
                break;

            case 119:
                /**
                 * Store the result and refresh the device list.
                 */
                BugReport device = (BugReport) networkEvent.getData();
                if (device != null) {
                    // Stores the status under the device name, then ends the chain with progress
                    // dismissed and the list refreshed.
                    SessionHelper.setLife(device.getUserName(), networkEvent.getStatusCode());
                }
                Dialog.dismissProgressDialog();
                populateList();
                break;

            case 120:
                // Reply to the server-info request from requestServerInfo; the chain continues
                // with the consumables request.
                sendConfigToDevices();
                break;

            default:
                break;
        }
    }

    private void sendDeviceInfo() {
        // Despite the name, requests counters for downloadQueue; the reply arrives as device event
        // 116 in handleCounterResponse.
        DeviceManager deviceManager = new DeviceManager(activity);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        deviceManager.getCounters(AppState.downloadQueue);
    }

    private void resetPairingDialogState() {
        // Reads the static errorStringRes, which WiFiResultReceiver sets just before calling this;
        // the message is logged from resources and then shown in a prompt on the UI thread.
        AccessLogger.getInstance().logServer(AppState.appContext.getResources().getString(errorStringRes), "ERROR: ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.dismissProgressDialog();
                Dialog.promptMe(AppState.appContext, errorStringRes, R.string.STATUS_OK_BUTTON, null);
            }
        });
    }

    /**
     * Receives the results of the WiFiDiscoveryService service
     */
    public class WiFiResultReceiver extends ResultReceiver {
        /**
         * Results are delivered through the given Handler; a Handler built with no arguments posts
         * to the looper of the thread that created it, so callbacks run on that thread.
         */
        public WiFiResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result codes from WiFiDiscoveryService: progress on 100 and 101 (101 also closes the
            // auth dialog), the error prompt on 1007, and on 1001 only when the "type" extra is
            // 100. A refresh on 200, the remote-services prompt on 1003, and on 1006 the auth
            // dialog in default mode or a new discovery otherwise.
            switch (resultCode) {
                case 100:
                    showPendingProgress();
                    break;
                case 1001:
                    Dialog.dismissProgressDialog();
                    // equals(100) compares against an autoboxed Integer, so it matches only when
                    // the "type" extra was stored as an Integer 100; a missing extra would throw
                    // NullPointerException.
                    if (resultData.get("type").equals(100)) {
                        errorStringRes = R.string.USER_LOGIN_BAD_TOKEN;
                        resetPairingDialogState();
                    }
                    break;
                case 101:
                    // Code 101 assumes the auth dialog was created by showDeviceAuthDialog; until
                    // then authDialog is null.
                    authDialog.dismiss();
                    showPendingProgress();
                    break;
                case 1006:
                    if (AppState.defaultEnabled) {
                        Dialog.dismissProgressDialog();
                        showDeviceAuthDialog();

                    } else {
                        // Outside default mode the receiver runs startDiscovery again, which takes
                        // a non-Wi-Fi branch because defaultEnabled is false.
                        startDiscovery();
                    }
                    break;
                case 1008:
                    Dialog.dismissProgressDialog();
                    break;
                case 1007:
                    Dialog.dismissProgressDialog();
                    errorStringRes = R.string.DEVICE_INACTIVE;
                    resetPairingDialogState();
                    break;
                case 200:
                    Dialog.dismissProgressDialog();
                    listAdapter.notifyDataSetChanged();
                    populateList();
                    break;
                case 1003:
                    Dialog.dismissProgressDialog();
                    promptEnableRemoteServices();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits until the device list has been refreshed.
     */
    private class ReadyWaiter extends Thread {
        /**
         * Polls AppState.isPaused once a second and ends when it is true; an interrupt during
         * sleep is printed and polling continues, so interrupting the thread does not stop it.
         */
        @Override
        public void run() {
            while (!AppState.isPaused) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Once all permissions are granted, logs the queued report count for pendingDevice. Each
     * stored device with report id 90014 or 90011 has its user reports reset and is updated with
     * report id 90013 and retry count 906.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (activity.allRequiredPermissionsGranted()) {
            Vector<BugReport> devices = SessionHelper.getDevices(activity);
            int reportCount = ReportQueue.countReports(pendingDevice, activity);
            Log.i(DeviceListScreen.class.getName(), "Total Queued Report: " + reportCount);

            for (BugReport device : devices) {
                if ((device.getReportId() == 90014) || (device.getReportId() == 90011)) {
                    BugReport updatedDevice = new BugReport();
                    updatedDevice.setReportId(90013);
                    updatedDevice.setRetryCount(906);

                    ReportSender.resetUserReportsAndSave(device.getUserName());
                    SessionHelper.updateDeviceFields(device.getUserName(), updatedDevice);
                }
            }
        }
    }

    /**
     * Views of the Wi-Fi authentication dialog, re-inflated on every showDeviceAuthDialog call and
     * read by its Proceed button.
     */
    EditText usernameInput;
    EditText passwordInput;
    View authView;
    TextView deviceNameView;
    TextView usernameLabel;
    TextView passwordLabel;

    /**
     * This method creates and show the Device Authentication dialog pop up.
     */
    private void showDeviceAuthDialog() {
        // The layout is inflated without a parent because the dialog supplies its own container;
        // the device name shows the stored NSD session URL, or stays blank without one.
        authView = activity.getLayoutInflater().inflate(R.layout.layout_device_authentication, null);
        deviceNameView = (TextView) authView.findViewById(R.id.txtDeviceName);
        usernameLabel = (TextView) authView.findViewById(R.id.txtUsername);
        usernameInput = (EditText) authView.findViewById(R.id.txtUsernameValue);
        passwordLabel = (TextView) authView.findViewById(R.id.txtPassword);
        passwordInput = (EditText) authView.findViewById(R.id.txtPasswordValue);
        SessionInfo session = NsdStore.getInstance(activity).getNsdService();

        if (session != null) {
            String deviceName = session.getUrl();
            deviceNameView.setText(deviceName);
        } else {
            deviceNameView.setText("");
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Both button listeners are null here; the positive button gets its handler in
                // onShow below, and the negative button just closes the dialog.
                authDialog = Dialog.createDialogForView(
                        activity, authView, R.string.DEVICE_WIFI_AUTHENTICATION_DIALOG_TITLE, R.string.STATUS_PROCEED_BUTTON, R.string.STATUS_CANCEL_BUTTON, null, null);

                /** set dialog buttons */
                authDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Setting the listener on the shown dialog's button replaces the default
                        // handler, so Proceed does not dismiss the dialog; it stays open until
                        // WiFiResultReceiver code 101 closes it.
                        authDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Get the user inputs.
                                username = usernameInput.getText().toString().trim();
                                password = passwordInput.getText().toString().trim();

                                //Store the credentials locally
                                AppPreferences.saveWifiCredentials(AppState.appContext, username, password);

                                //Restart the WiFi discovery service.
                                wifiIntent = new Intent(AppState.appContext, WiFiDiscoveryService.class);
                                wifiIntent.putExtra("receiver", mReceiver); /* send results from the service */
                                wifiIntent.putExtra("activity", "authenticate device"); /* authenticate the device */
                                activity.startService(wifiIntent);
                            }
                        });
                    }
                });

                // Showing a dialog for a finishing activity can throw a window token error, so the
                // dialog is skipped in that case.
                if (!activity.isFinishing()) {
                    authDialog.show();
                }
            }
        });
    }
}
