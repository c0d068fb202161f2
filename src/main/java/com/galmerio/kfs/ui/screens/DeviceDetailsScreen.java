/*
 * Shows the device held in AppState.lastItem as three swipeable tabs (properties, files, counters)
 * and offers actions on it: snapshot retrieval, firmware and other tasks, device registration,
 * camera and disabling remote services. onCreate builds the pager, the tab fragments, the FAB and
 * the search bar. Tab selection records selectedTab, which onPrepareOptionsMenu and onFabClick
 * read to decide which menu items and which FAB action apply. Actions that need Bluetooth first
 * ask the system to enable the adapter under a request code, and onActivityResult resumes the same
 * action once the user agrees. Work is handed on through shared AppState fields (appContext,
 * lastItem, dialogListener) and SavingMonitor's retrieval flag, which gates several items while a
 * snapshot is in progress.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.galmerio.kfs.R;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.PermissionManager;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.comm.device.usb.UsbConnection;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport.ConnectionType;
import com.galmerio.kfs.ui.components.DeviceCounterTabFragment;
import com.galmerio.kfs.ui.components.DeviceDataTabFragment;
import com.galmerio.kfs.ui.components.DeviceInfoTabFragment;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SavingMonitor;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskResultListener;

/**
 * Summary : This class contains methods for Device details screen
 * when user clicks on a device.
 */

public class DeviceDetailsScreen extends BaseScreen
implements ActionMode.Callback {
    /**
     * The interface @OnSearchActionBarListener is used to perform the textchange listener and collapse activtiy.
     */
    public interface OnSearchActionBarListener {
        /**
         * Receives the query text that the search view's text listener in onCreateOptionsMenu
         * forwards.
         */
        void onSearchActionBar(final String s);
        /**
         * Called when the search action view closes, before the FAB is shown again and the menu is
         * rebuilt.
         */
        void onCollapseSearchActionBar();
    }


    /**
     * Bundle key under which onSaveInstanceState stores an index read from the support action bar.
     */
    private static String activeTabKey = "ACTIVE_TAB";
    /**
     * Shared static flag: -1 means no package browsing is pending, openFirmwarePackageBrowser sets
     * it to 0, and onActivityResult puts it back to -1 when the browser returns with result code
     * 0.
     */
    public static int USB_DETACHED = -1;
    /**
     * Request code for the firmware package browser; it has no initializer, so it holds Java's
     * default of 0 unless assigned elsewhere.
     */
    public static int BROWSE_PACKAGE;
    /**
     * The three tab fragments are created once in onCreate, and the pager adapter's getItem
     * returns these same instances by position 0, 1 and 2.
     */
    private DeviceInfoTabFragment infoTab;
    private DeviceDataTabFragment dataTab;
    private DeviceCounterTabFragment counterTab;
    // search bar
    private SearchViewActionBar searchActionBar;
    /**
     * Target for search text and collapse events; onCreate points it at the files tab fragment, so
     * queries go to that tab only.
     */
    private OnSearchActionBarListener searchListener;
    /**
     * Kept so showTaskListDialog can refuse to open a second list while one is still showing.
     */
    private AlertDialog taskListDialog = null;
    /**
     * Kept so a new confirmation first dismisses any earlier one that is still showing.
     */
    private AlertDialog remoteDisableDialog = null;
    public static boolean isDeviceColored = false;
    /**
     * Set to the current time in milliseconds when option 2 of the task list is chosen, before
     * MModeListScreen opens.
     */
    public static long startMModeBenchmark = 0;
    public static long startParseBenchmark = 0;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Both handlers are created at the end of onCreate's permission branch and are queried in
     * onPrepareOptionsMenu for the current device.
     */
    private ReportHandler deviceValidator;
    private PhotoHandler deviceUpdater;
    /**
     * Written by the session-check thread in startSnapshotRetrieval and read after it joins. It
     * starts true and is set back to true whenever network is available, so a failed check does
     * not outlast it.
     */
    private boolean canProceed = true;
    /**
     * Index of the current tab, matching the adapter order: 0 properties, 1 files, 2 counters. It
     * starts at 0 because the pager opens on the first page.
     */
    private int selectedTab=0;
    private ToolbarHelper toolbarHelper;
    private FabAnimator fabController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.pager and R.id.tabs, which are looked up below.
        setContentView(R.layout.layout_device_details);

        // Setup toolbar
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setPermissionManager(this);
        // The screen is built only when all permissions are granted and a device is selected;
        // otherwise the activity finishes and the fields stay null, which is why later callbacks
        // guard on the same checks.
        if (this.allRequiredPermissionsGranted() && AppState.lastItem != null){
            // Update the main screen context
            AppState.appContext = this;

            DeviceDetailsPagerAdapter adapter =
                    new DeviceDetailsPagerAdapter(getSupportFragmentManager());

            // 4 dp is converted to pixels for the gap between pages; for example, on a display
            // with density 2.0 this gives 8 px.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,getResources().getDisplayMetrics());
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setPageMargin(margin);
            // getItem reads the tab fields when the pager asks for a page, so the fragments below
            // must be assigned before the pager first populates.
            viewPager.setAdapter(adapter);

            // Setup Tab Fragments
            infoTab = new DeviceInfoTabFragment();
            dataTab = new DeviceDataTabFragment();
            counterTab = new DeviceCounterTabFragment();

            // Initialize FAB controller
            fabController = new FabAnimator(this);
            // The FAB must be initialized before updateFabVisibility toggles it; lastItem is known
            // to be non-null inside this branch.
            fabController.initFab();

            // Set initial FAB visibility
            updateFabVisibility();

            // Search action bar
            searchActionBar = new SearchViewActionBar(this);
            // Until this assignment, search events have no target and the listeners skip them.
            searchListener = dataTab;

            // Tab layout
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Tab labels come from the adapter's getPageTitle, so tab order follows tabTitles.
            tabLayout.setupWithViewPager(viewPager);
            //To check whether the tab is selected and also change fab icon accordingly.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    selectedTab = tab.getPosition();
                    // This triggers onPrepareOptionsMenu, which reshapes the menu items for the
                    // new selectedTab.
                    supportInvalidateOptionsMenu();
                    switch(tab.getPosition())
                    {
                        case 0:
                            /**
                             *If the tab is selected,dismisses the select/deselect options in contextmenu.
                             */
                            dataTab.dismissContextualActionBar();
                            // On the properties tab the FAB shows the add icon, because onFabClick
                            // opens the task list for index 0.
                            fabController.swapIconAnimated(R.drawable.ic_add_24dp);
                            break;
                        case 1:
                            // On the files tab the FAB shows the save icon, because onFabClick
                            // starts a snapshot for index 1.
                            fabController.swapIconAnimated(R.drawable.ic_save_24dp);
                            break;
                        case 2:
                            // The counters tab has no FAB action; onFabClick has no case for index
                            // 2.
                            fabController.toggleFab(View.GONE);
                            break;
                    }
                }
            });

            if (AppState.lastItem != null)
                this.setTitle(AppState.lastItem.getUserName());
            else
                finish();
            // Created last; onPrepareOptionsMenu uses them only inside its own permission and
            // device check.
            deviceValidator = new ReportHandler(this);
            deviceUpdater = new PhotoHandler(this);
        }
        else
            finish();
    }//onCreate

    /**
     * Shows the FAB unless a snapshot is being retrieved or the contextual action bar is active.
     */
    private void refreshDeviceStatus() {
        // Used for the files tab. Unlike updateFabVisibility it ignores the connection type and
        // instead hides the FAB while the files tab's contextual action bar is active.
        if ((!SavingMonitor.getInstance().isRetrieving)  &&
                (!dataTab.isContextualActionBarActive()) )
            fabController.toggleFab(View.VISIBLE);
        else fabController.toggleFab(View.GONE);
    }

    /**
     * Used for the properties tab. The FAB is hidden while a snapshot is being retrieved or when
     * the device has no connection, the same conditions under which the Add Task menu item is
     * disabled.
     */
    private void updateFabVisibility() {
        if (SavingMonitor.getInstance().isRetrieving ||
                AppState.lastItem.getConnectionType() == ConnectionType.NONE) {
            fabController.toggleFab(View.GONE);
        } else {
            fabController.toggleFab(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appContext and the data fragment are shared static state, so they are pointed back at
        // this screen each time it returns to the foreground, but only if onCreate actually built
        // the screen.
        if (this.allRequiredPermissionsGranted()){
            AppState.appContext = this;
            // Rebuilding the menu picks up retrieval or connection changes that happened while the
            // screen was in the background.
            supportInvalidateOptionsMenu();
            AppState.setPrimaryHandler(dataTab);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any wait popup left by work that this screen started through
        // MainScreenController.
        MainScreenController.refreshDeviceStatus().dismissWaitPopup();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int gtsaFoldersTab = getSupportActionBar().getSelectedNavigationIndex();
        // Stored under activeTabKey before the superclass saves the rest of the state.
        outState.putInt(activeTabKey, gtsaFoldersTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_devicedetails_properties, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        // searchActionBar is null when onCreate took the finish path; the search item is then left
        // unbound.
        if (searchActionBar != null) {
            searchActionBar.setSearchViewActionBar(searchItem);
            // for collapsing action bar.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // This callback ends a search: the files tab is told to collapse, the FAB
                    // comes back and the menu is rebuilt so onPrepareOptionsMenu recomputes the
                    // items for the current tab.
                    if (searchListener != null) {
                        searchListener.onCollapseSearchActionBar();
                    }
                    fabController.toggleFab(View.VISIBLE);
                    supportInvalidateOptionsMenu();
                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // This callback starts a search: the FAB is hidden and every menu item except
                    // the search item is hidden while the search view is open.
                    fabController.toggleFab(View.GONE);
                    // handle visibility
                    hideOtherMenuItems(menu, searchItem);
                    searchActionBar.setmSearchViewVisibility(false);
                    return true;
                }
            });
            searchActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves this text event to the search view's default
                    // handling.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // The text is forwarded to the files tab, and returning true marks the event
                    // as handled.
                    if (searchListener != null) {
                        searchListener.onSearchActionBar(s);
                    }
                    return true;
                }
            });

        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Items are compared by reference, which works because exceptItem is the same object that
     * findItem returned from this menu.
     */
    private void hideOtherMenuItems(Menu menu, MenuItem exceptItem){
        for(int i=0; i< menu.size(); i++){
            MenuItem aux = menu.getItem(i);
            if(aux != exceptItem){
                aux.setVisible(false);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem itemSearch = menu.findItem(R.id.search);
        MenuItem itemGetSnapshot = menu.findItem(R.id.saveSnapshot);
        MenuItem itemStartTask = menu.findItem(R.id.addTask);
        MenuItem itemRegisterDev = menu.findItem(R.id.registerDevice);
        MenuItem itemCamera = menu.findItem(R.id.Camera);
        MenuItem itemDisableRemote = menu.findItem(R.id.disableRemoteServices);

        // Returning false at the end, when permissions are missing or no device is selected, tells
        // Android not to show the menu.
        if (this.allRequiredPermissionsGranted() && AppState.lastItem != null) {
            if (!deviceValidator.hasReports(AppState.lastItem))
                deviceUpdater.hasPhotos(AppState.lastItem);

            // The camera item is enabled only when DeviceInfo reports a camera on this phone.
            itemCamera.setEnabled(DeviceInfo.hasCamera(this));

            /**
             * Disable remote services option is disabled while the device is
             * connected over Bluetooth or USB, or while a WIFI device is busy.
             *  */
            if (BluetoothSppConnection.getInstance() != null && BluetoothSppConnection
                    .getInstance().isConnectedTo(AppState.lastItem.getUserName())) {
                itemDisableRemote.setEnabled(false);
            } else if (UsbConnection.getInstance() != null && UsbConnection
                    .getInstance().isOpen()) {
                itemDisableRemote.setEnabled(false);
            } else {
                if (AppState.lastItem.getConnectionType().equals(ConnectionType.WIFI)
                        && (SavingMonitor.getInstance().isRetrieving || AppState.wifiOnly)){
                    itemDisableRemote.setEnabled(false);
                }else{
                    itemDisableRemote.setEnabled(true);
                }
            }

            /**
             * Add Task option is made inactive when any snapshot retrieval is in progress
             * or the device is not connected.
             *  */
            if (SavingMonitor.getInstance().isRetrieving                                     ||
                    AppState.lastItem.getConnectionType() == ConnectionType.NONE)
                itemStartTask.setEnabled(false);
            else
                itemStartTask.setEnabled(true);

            /**
             * If retrieving then disable snapshot and search menu options.
             *  */
            if(SavingMonitor.getInstance().isRetrieving){
                itemGetSnapshot.setEnabled(false);
                itemSearch.setEnabled(false);
            }else{
                itemGetSnapshot.setEnabled(true);
                itemSearch.setEnabled(true);
            }


            // On the properties tab the snapshot item is shown in the action bar while Add Task is
            // hidden, because the FAB already opens the task list; on the files tab this is
            // reversed and Add Task moves to the overflow. For tab 2 neither branch runs, so the
            // items keep the visibility and placement set for the tab shown before.
            if(selectedTab ==0){
                updateFabVisibility();
                itemSearch.setVisible(false);
                itemStartTask.setVisible(false);
                itemGetSnapshot.setVisible(true);
                itemGetSnapshot.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemRegisterDev.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemCamera.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                itemDisableRemote.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }else if(selectedTab ==1){
                refreshDeviceStatus();
                itemSearch.setVisible(true);
                itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW|MenuItem.SHOW_AS_ACTION_IF_ROOM);
                itemStartTask.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                itemRegisterDev.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                itemCamera.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                itemDisableRemote.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                itemStartTask.setVisible(true);
                itemGetSnapshot.setVisible(false);
            }
            // Returning true lets Android display the prepared menu.
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            // Allows navigation back to the Main Activity
            case android.R.id.home:
                // The home button closes this screen rather than navigating to a parent.
                finish();
                return true;

            case R.id.Camera:
                // The flag is cleared before the camera screen opens; whatever openCameraScreen
                // returns is the handled result.
                ImageSaveScreen.allowDeviceSelect = false;
                return PermissionManager.openCameraScreen(this, false);


            case R.id.addTask:
                showTaskListDialog();

                return true;

            case R.id.disableRemoteServices:
                // For Bluetooth, a disabled adapter triggers the system enable request with code
                // 1009, and onActivityResult shows the dialog if the user agrees. With no adapter
                // at all nothing happens, but the item is still reported as handled.
                if (AppState.lastItem.getConnectionType() == ConnectionType.BT) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                        this.startActivityForResult(new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE), 1009);
                    else if (bluetoothAdapter != null) {
                        this.showDisableRemoteServicesDialog();
                    }
                } else {
                    this.showDisableRemoteServicesDialog();
                }
                return true;

            case R.id.registerDevice:
                registerDevice();
                return true;

            case R.id.saveSnapshot:
                // The files tab is registered with AppState before the retrieval starts.
                AppState.setPrimaryHandler(dataTab);
                // gets the native bluetooth adapter
                if (AppState.lastItem.getConnectionType() == ConnectionType.BT) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null &&
                            !bluetoothAdapter.isEnabled()) {
                        /**
                         * Request to enable bluetooth when it is turned off.
                         **/
                        intent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Code 10002 makes onActivityResult start a partial snapshot once
                        // Bluetooth is enabled.
                        this.startActivityForResult(intent, 10002);
                    } else if (bluetoothAdapter != null) {
                        this.startSnapshotRetrieval(false);
                    }
                } else {
                    this.startSnapshotRetrieval(false);
                }

                return true;

            default:
                // Items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /**************************************************************************
         * When Browse package link clicked, user is forwarded
         * to the FirmwarePackagesScreen. When back from the screen, a checking
         * flag need to be reset.
         **************************************************************************/
        if (requestCode == BROWSE_PACKAGE && resultCode == 0)
            USB_DETACHED = -1;


        // Check which request we're responding to
        switch (requestCode) {
            case 1009:

                // The user enabled Bluetooth, so the remote-services confirmation that was held
                // back is shown now.
                if (resultCode == Activity.RESULT_OK) {
                    showDisableRemoteServicesDialog();
                }
                break;

            case 10002:

                // After Bluetooth is enabled, a partial snapshot starts (isFullSnapshot false).
                if (resultCode == Activity.RESULT_OK)
                    this.startSnapshotRetrieval(false);
                break;

            case 10005:


                // A granted result starts a full snapshot, which sends task type 2.
                if (resultCode == Activity.RESULT_OK)
                    this.startSnapshotRetrieval(true);
                break;

            case 10003:

                // Resumes task-list option 0 after Bluetooth is enabled.
                if (resultCode == Activity.RESULT_OK)
                    this.createFirmwareTask();
                break;

            case 10004:

                // A granted result opens the register device screen.
                if (resultCode == android.app.Activity.RESULT_OK)
                    this.registerDevice();
                break;

            case 10006:

                // Resumes task-list option 2 after Bluetooth is enabled.
                if (resultCode == android.app.Activity.RESULT_OK)
                    this.openMModeList();
                break;

            default:
                break;
        }
    }

    /**
     * Ensures a session when there is no internet connection, then hands a
     * snapshot task (or an inactive-device error) to the dialog listener.
     *
     * @param isFullSnapshot selects the snapshot task type
     */
    private void startSnapshotRetrieval(final boolean isFullSnapshot) {
        // check internet connectivity
        if (!SessionHelper.isNetworkAvailable()) {
            // Without network, a worker thread logs the failure and asks SessionHelper for a
            // session. join blocks the caller until the thread ends, and by the Java memory model
            // the thread's write to canProceed is visible after join returns.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    AccessLogger al = AccessLogger.getInstance();
                    al.logServer("No internet connection ", "ERROR: ");
                    canProceed = SessionHelper.ensureSession(
                            AppState.appContext, DeviceDetailsScreen.this);


                }
            };
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {

                // If the wait is interrupted, canProceed may still hold its earlier value, and
                // that value decides whether the code below runs.
                e.printStackTrace();
            }
        } else {
            canProceed = true;
        }
        if (canProceed) {
            TaskEvent taskEvent;
            // A device with connection type NONE gets task 28 carrying the DEVICE_INACTIVE message
            // instead of a snapshot, and no retrieving device is recorded.
            if (AppState.lastItem.getConnectionType() != ConnectionType.NONE) {
                // Worked case: isFullSnapshot true sends task type 2, false sends type 1, both
                // with an empty message.
                if (isFullSnapshot) {
                    taskEvent = new TaskEvent(2, "");
                } else {
                    taskEvent = new TaskEvent(1, "");
                }
                // The device's user name is recorded in SavingMonitor as the device being
                // retrieved.
                SavingMonitor.getInstance().setRetrievingDev(
                        AppState.lastItem.getUserName());


            } else {
                taskEvent = new TaskEvent(28, this.getString(R.string.DEVICE_INACTIVE));
            }

            // The listener must be assigned before the event is sent, because onTaskResult is
            // called on the AppState.dialogListener that was just set.
            AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
            AppState.dialogListener.onTaskResult(taskEvent);
            // The menu is rebuilt so its enabled states reflect SavingMonitor after the hand-off.
            supportInvalidateOptionsMenu();

        }

    }

    /**
     * Opens the register device screen.
     */
    public void registerDevice() {

        // While adding a new device User has to be forwarded to
        // the Register Device Screen
        Intent intent = new Intent(AppState.appContext, RegisterDevice.class);
        // The activity is started from the shared AppState.appContext, which onCreate and onResume
        // point at this screen. This method also runs when request 10004 returns RESULT_OK.
        AppState.appContext.startActivity(intent);
    }

    /******************************************************************************
     * Method opens "create Firmware Task Screen", warning first when the
     * installed firmware is blacklisted.
     ******************************************************************************/

    private void createFirmwareTask() {

        boolean ispolarisDevice = false;
        // The device's main firmware version is compared by exact string equality with each entry
        // of blacklisted_fws_list. A match logs it, sets the flag, and queues a warning dialog on
        // the UI thread; each matching entry queues its own dialog.
        String fw = XmlMessageCodec.getMainVersion(AppState.lastItem);
        String[] blackListedFws = getResources().getStringArray(R.array.blacklisted_fws_list);
        for (String blackListedFw : blackListedFws) {
            if (blackListedFw.equals(fw)) {
                AccessLogger.getInstance().logServer(AppState.lastItem.getAppVersion() + " has bad fw installed: " + fw, "INFO: ");
                ispolarisDevice = true;
                runOnUiThread(new Runnable() {

                    public void run() {

                        Dialog.questionMe
                                (DeviceDetailsScreen.this,
                                        R.string.CREATE_TASK_POLARIS_WARNING,
                                        R.string.STATUS_PROCEED_BUTTON,
                                        R.string.STATUS_CANCEL_BUTTON,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Choosing proceed opens the task screen with
                                                // exactly the setup used on the direct path below.
                                                CreateFirmwareTaskScreen.deviceOwner = AppState.lastItem;

                                                CreateFirmwareTaskScreen.selectDevice = false;
                                                Intent intent = new Intent(AppState.appContext, CreateFirmwareTaskScreen.class);
                                                AppState.appContext.startActivity(intent);
                                            }
                                        }, null);
                    }
                });
            }
        }

        // Worked case: when the version matches no entry, the flag stays false and the task screen
        // opens directly, without a warning.
        if (!ispolarisDevice) {

            // The device and the selection flag travel to CreateFirmwareTaskScreen as static
            // fields assigned before startActivity, since the intent carries no extras.
            CreateFirmwareTaskScreen.deviceOwner = AppState.lastItem;

            CreateFirmwareTaskScreen.selectDevice = false;
            Intent intent = new Intent(AppState.appContext, CreateFirmwareTaskScreen.class);
            AppState.appContext.startActivity(intent);
        }
    }

    /**
     * Asks for confirmation before disabling remote services.
     */
    private void showDisableRemoteServicesDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Any earlier confirmation still on screen is dismissed, so only one is open at a
                // time.
                if (remoteDisableDialog != null && remoteDisableDialog.isShowing()) {
                    remoteDisableDialog.dismiss();
                }
                remoteDisableDialog = Dialog.questionMe
                        (DeviceDetailsScreen.this, R.string.REMOTE_SERVICES_DISABLE_CONFIRMATION,
                                R.string.STATUS_DISABLE_BUTTON, R.string.STATUS_CANCEL_BUTTON,
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming sends task 36 through the listener taken from
                                        // MainScreenController; the cancel button has no listener.
                                        TaskEvent taskEvent = new TaskEvent(36, "");
                                        AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
                                        AppState.dialogListener.onTaskResult(taskEvent);
                                    }
                                }, null);
                remoteDisableDialog.show();
            }
        });
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * getter to return viewPager object
     *
     * @return ViewPager
     */
    public ViewPager getViewPager() {
        // Returns null if onCreate finished early without building the pager.
        return viewPager;
    }


    /**
     * used to show operations dialog and perform user selected operation
     */
    private void showTaskListDialog() {

        // do nothing if dialog is already showing
        if (taskListDialog != null && taskListDialog.isShowing())
            return;

        // Options come from R.array.task_list: index 0 creates a firmware task, 1 browses firmware
        // packages, 2 opens MModeListScreen.
        taskListDialog = Dialog.createListDialog(DeviceDetailsScreen.this, R.string.OPERATION_TYPE,
                R.array.task_list,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The default adapter is fetched once and shared by the Bluetooth branches
                        // below; it is null on a phone without Bluetooth, and those branches then
                        // do nothing.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                                .getDefaultAdapter();
                        switch (which) {
                            case 0:
                                // A disabled adapter is asked to be enabled under code 10003,
                                // which onActivityResult answers by calling createFirmwareTask.
                                if (AppState.lastItem.getConnectionType() == ConnectionType.BT) {
                                    // gets the native bluetooth adapter
                                    if (bluetoothAdapter != null &&
                                            !bluetoothAdapter.isEnabled()) {
                                        Intent intent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(intent,
                                                10003);
                                    } else if (bluetoothAdapter != null) {

                                        createFirmwareTask();
                                    }
                                } else {
                                    createFirmwareTask();
                                }

                                break;
                            case 1:
                                // Worked cases: a USB device opens the browser only if
                                // UsbConnector finds an accessory whose serial equals the device's
                                // user name; a WIFI device opens it directly; Bluetooth and NONE
                                // devices get the inactive dialog.
                                if (AppState.lastItem.getConnectionType() == ConnectionType.USB) {
                                    if (new UsbConnector(DeviceDetailsScreen.this).findAccessoryBySerial(AppState.lastItem.getUserName()) != null) {
                                        openFirmwarePackageBrowser();
                                    } else
                                        showDeviceInactiveDialog();
                                } else if (AppState.lastItem.getConnectionType() == ConnectionType.WIFI) {
                                    openFirmwarePackageBrowser();
                                } else
                                    showDeviceInactiveDialog();

                                break;
                            case 2:
                                // The timestamp is taken before the Bluetooth check, so any time
                                // spent on the enable prompt is counted.
                                startMModeBenchmark = System.currentTimeMillis();
                                if (AppState.lastItem.getConnectionType() == ConnectionType.BT) {
                                    // gets the native bluetooth adapter
                                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                        Intent intent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        // Code 10006 makes onActivityResult open the list once
                                        // Bluetooth is enabled.
                                        startActivityForResult(intent, 10006);
                                    } else if (bluetoothAdapter != null) {
                                        openMModeList();
                                    }
                                } else {
                                    openMModeList();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        // The dialog is kept in the field so a second tap while it is open returns early.
        taskListDialog.show();
    }

    private void openFirmwarePackageBrowser() {
        // The current device is copied into AppState.selectedItem before the browser opens.
        AppState.selectedItem = AppState.lastItem;

        // 0 marks browsing as in progress; onActivityResult resets it to -1 on a cancelled return
        // under BROWSE_PACKAGE.
        DeviceDetailsScreen.USB_DETACHED = 0;
        Intent intent2 = new Intent("SELECT_MODE", null, this, FirmwarePackagesScreen.class);
        this.startActivityForResult(intent2, DeviceDetailsScreen.BROWSE_PACKAGE);

    }

    private void openMModeList(){
        Intent intent = new Intent(AppState.appContext, MModeListScreen.class);
        // PREVIOUS_SCREEN is set to 0, and TITLE is added only when a device is selected.
        intent.putExtra("PREVIOUS_SCREEN", 0);
        if(AppState.lastItem!=null){
            intent.putExtra("TITLE", AppState.lastItem.getUserName());
        }
        this.startActivity(intent);
    }

    private void showDeviceInactiveDialog() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Pressing OK makes the tab layout focusable again and closes the dialog.
                Dialog.promptMe(DeviceDetailsScreen.this, R.string.DEVICE_INACTIVE, R.string.STATUS_OK_BUTTON,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tabLayout.setFocusable(true);
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    public void onFabClick(View view) {
        // selectedTab 2 matches no case, which fits the FAB being hidden on the counters tab.
        switch (selectedTab){
            //0 is for Add task option, 1 is for  Get snapshot option
            case 0:
                showTaskListDialog();
                break;
            case 1:
                // Same Bluetooth handling as the snapshot menu item, using request code 10002 so
                // the snapshot resumes once Bluetooth is enabled.
                if (AppState.lastItem.getConnectionType() == ConnectionType.BT) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null &&
                            !bluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        this.startActivityForResult(intent, 10002);
                    } else if (bluetoothAdapter != null) {
                        this.startSnapshotRetrieval(false);
                    }
                } else {
                    this.startSnapshotRetrieval(false);
                }

                break;
        }
    }

    /**
     * Supplies exactly three pages whose titles and fragments come from this screen's fields, so
     * the pager shows the same fragment instances that the screen's other methods refer to.
     */
    public class DeviceDetailsPagerAdapter extends FragmentPagerAdapter {

        private final int[] tabTitles = new int[]{
                R.string.DEVICE_INFO_TAB_PROPERTIES, R.string.DEVICE_INFO_TAB_FILES, R.string.DEVICE_INFO_TAB_COUNTERS
        };

        public DeviceDetailsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public CharSequence getPageTitle(int position)
        {
            // position indexes tabTitles directly; the pager asks only for 0 to getCount() - 1, so
            // 0 to 2.
            return getResources().getString(tabTitles[position]);
        }

        public int getCount() {
            return tabTitles.length;
        }

        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return infoTab;
                case 1:
                    return dataTab;
                case 2:
                    return counterTab;
            }
            // Reached only for positions beyond 2, which getCount keeps the pager from requesting.
            return null;
        }
    }
}
