/*
 * Lists the firmware package zip files found in the internal and SD card download folders, lets
 * the user search, inspect, delete or pick one, and hands a picked package on to the firmware task
 * screen. Loading runs as a chain of async tasks. One background task lists the files, the main
 * thread starts one parse task per file, and each parse task adds its package to the shared
 * adapter before counting down a latch that the listing task waits on. Only after that is the
 * adapter sorted and copied into the packages field, which later searches and reload checks read.
 * When the intent action is SELECT_MODE, the list shows only packages that support the last
 * device's model, and a single click picks one.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.ui.components.PackageListAdapter;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.device.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwarePackagesScreen extends BaseScreen implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PackageListAdapter.OnSwipeDeletePackageListener {
    /**
     * Used both as the intent action that turns on select mode and as the extra key that carries
     * the picked package's absolute path.
     */
    public static final String   SELECT_MODE      = "SELECT_MODE";
    /**
     * Matched with contains, so a zip entry is found even when this name sits inside a folder
     * path.
     */
    public static final String   FW_PACKAGE_XML   = "FW_package.xml";
    public static       List<String> storedFilenameList   = new ArrayList<>();
    private LoadPackagesTask         packageLoadTask;
    private MultiSelectListView      packageListView;
    private PackageListAdapter       packageAdapter;
    private FilenameFilter           fileFilter;
    private ToolbarHelper            screenHelper;
    private Context                  context;
    /**
     * Snapshot of the adapter's list taken when a load finishes; search restores it on collapse
     * and needsPackageReload compares it with the folder.
     */
    private List<ClientInfo> packages         = new ArrayList<ClientInfo>();
    private PackageListAdapter.OnSwipeDeletePackageListener swipeDeleteListener;
    private TextView                     dateText;
    private TextView                     versionText;
    private TextView                     descriptionText;
    private TextView                     publisherText;
    private AlertDialog detailsDialog;
    private TextView                     typeText;
    private TextView                     releaseTypeText;
    /**
     * Status bar colour saved when the contextual action mode starts, so it can be put back when
     * the mode ends.
     */
    private int                          savedStatusBarColor;
    /**
     * True while the contextual action mode is active; item clicks then toggle selection instead
     * of opening details.
     */
    private boolean  inContextMode      = false;
    private ActionMode actionMode;
    private SearchViewActionBar searchViewActionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and the action bar are set up before the permission check, so the adapter and list
        // exist even when the screen finishes straight away.
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        context = this;
        this.setupViews();
        this.setupActionBar();
        // Once device permissions are granted, initialize state information
        if (allRequiredPermissionsGranted() && AppState.appContext != null) {
            // The details dialog and the zip file filter are only built here, so
            // showPackageDetails and every folder listing depend on this branch having run.
            this.createDetailsDialog();
            this.createFileFilter();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current context is published to AppState on each resume before any load starts.
        if (allRequiredPermissionsGranted()) {
            AppState.appContext = context;
            // Returning early while a load runs avoids starting a second LoadPackagesTask over the
            // same adapter.
            if (refreshDeviceStatus()) {
                // Packages are still being loaded
                return;
            }

            // A reload is skipped when the cached list still matches the folder, and the adapter
            // is just given the cached list again.
            if (needsPackageReload()) {
                startLoadingPackages();
            } else {
                packageAdapter.setPackages(packages);
            }
        }
    }

    /**
     * True only while the load task exists and is in the RUNNING state; a finished or
     * never-started task gives false.
     */
    private boolean refreshDeviceStatus() {
        return packageLoadTask != null ? packageLoadTask.getStatus().equals(AsyncTask.Status.RUNNING) : false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_firmware_packages, menu);
        // The Next item exists in the menu in every mode but is shown only in select mode;
        // onPrepareOptionsMenu still looks it up either way.
        if (!this.isSelectMode()) {
            MenuItem next = menu.findItem(R.id.fwPackagesNext);
            next.setVisible(false);
        }
        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchViewActionBar != null) {
            searchViewActionBar.setSearchViewActionBar(searchItem);
            // Expanding the search hides every other menu item; collapsing restores the full list
            // and rebuilds the menu so the hidden items come back.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    hideOtherMenuItems(menu, searchItem);
                    searchViewActionBar.setmSearchViewVisibility(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    packageAdapter.setPackages(packages);
                    packageAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                    return true;
                }
            });
            searchViewActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    if (packages != null && !query.isEmpty()) {
                        final List<ClientInfo> filteredModelList = new ArrayList<>();
                        final String queryLowercase = query.toLowerCase();
                        // A package matches when the lowercase query is a substring of its file
                        // name, display name or any supported action. The continue and break make
                        // sure each package is added at most once, e.g. query "ab" matches display
                        // name "XAB-2" without checking its actions.
                        for (ClientInfo columnName : packages) {
                            if (columnName.getFileName().toLowerCase().contains(queryLowercase) ||
                                    columnName.getDisplayName().toLowerCase().contains(queryLowercase)) {
                                filteredModelList.add(columnName);
                                continue;
                            }
                            Vector<String> supportedModels = columnName.getSupportedActions();
                            if (!supportedModels.isEmpty()) {
                                for (String modelName : supportedModels) {
                                    if (modelName.toLowerCase().contains(queryLowercase)) {
                                        filteredModelList.add(columnName);
                                        break;
                                    }
                                }
                            }
                        }
                        packageAdapter.setPackages(filteredModelList);
                        packageAdapter.notifyDataSetChanged();
                        if (filteredModelList.isEmpty()) {
                            packageListView.setEmptyView(null);
                        } else {
                            packageListView.setEmptyView(findViewById(R.id.fwPackagesEmptyView));
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Next is enabled only when at least one row is checked, which also keeps
        // getFirstCheckedPackage from returning its empty fallback here.
        menu.findItem(R.id.fwPackagesNext).setEnabled(packageListView.getCheckedCount() != 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent;
        ClientInfo selectedPackage;
        // Handle common screen options
        switch (item.getItemId()) {
            case R.id.fwPackagesNext:
                returnIntent = new Intent(this, CreateDirectFirmwareTaskScreen.class);
                // The absolute path goes in the intent extra, while the package object itself is
                // handed over through a static field on the next screen.
                selectedPackage = this.getFirstCheckedPackage();
                returnIntent.putExtra(SELECT_MODE, selectedPackage.getNotes());
                CreateDirectFirmwareTaskScreen.mPackage = selectedPackage;
                setResult(RESULT_OK, returnIntent);
                startActivity(returnIntent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Compares by reference, so only the search item itself stays visible.
     */
    private void hideOtherMenuItems(Menu outerMenu, MenuItem searchMenuItem) {
        for (int i = 0; i < outerMenu.size(); i++) {
            MenuItem closeMenuItem = outerMenu.getItem(i);
            if (closeMenuItem != searchMenuItem) {
                closeMenuItem.setVisible(false);
            }
        }
    }

    private void setupActionBar() {
        screenHelper = new ToolbarHelper(this);
        screenHelper.setupToolbar();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean mode = isSelectMode();
        // The title is shown only in select mode.
        this.getSupportActionBar().setDisplayShowTitleEnabled(mode);
    }

    private void setupViews() {
        this.setContentView(R.layout.layout_firmware_packages);
        packageListView = (MultiSelectListView) this.findViewById(R.id.firmwarePackagesListView);
        swipeDeleteListener = this;
        // The adapter gets the list view and this screen as its swipe-delete listener; the same
        // contextMenuCallback is given to it so both sides can start and share one action mode.
        packageAdapter = new PackageListAdapter(this, packageListView, swipeDeleteListener);
        packageAdapter.setFWUpgradeSelectMode(isSelectMode());
        packageListView.setOnItemClickListener(this);
        packageListView.setOnItemLongClickListener(this);
        packageListView.setAdapter(packageAdapter);
        packageAdapter.setContextMenuCallback(contextMenuCallback);
        searchViewActionBar = new SearchViewActionBar(this);
    }

    private void createDetailsDialog() {
        // Setup details dialog
        LayoutInflater factory = getLayoutInflater();
        // The details view is inflated once, and its text views are kept in fields that
        // showPackageDetails fills on every click.
        View detailsView = factory.inflate(R.layout.layout_package_details, null);

        final String buttonText = getResources().getString(R.string.STATUS_CLOSE_BUTTON);
        final String title = getResources().getString(R.string.PACKAGE_DETAILS_LABEL);

        // Initialize details dialog fields
        versionText = (TextView) detailsView.findViewById(R.id.txtPackageVersion);
        typeText = (TextView) detailsView.findViewById(R.id.txtPackageType);
        dateText = (TextView) detailsView.findViewById(R.id.txtDate);
        descriptionText = (TextView) detailsView.findViewById(R.id.txtDescription);
        publisherText = (TextView) detailsView.findViewById(R.id.txtPublisher);
        releaseTypeText = (TextView) detailsView.findViewById(R.id.txtReleaseType);

        // Setup details dialog builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(detailsView);
        alertBuilder.setCancelable(true);
        // A null listener on the negative button just closes the dialog.
        alertBuilder.setNegativeButton(buttonText, null);
        detailsDialog = alertBuilder.create();
        detailsDialog.setTitle(title);
    }

    /**
     * Lists the package files in the background, then waits until every per-file parse task has
     * reported back before the list is sorted.
     */
    private class LoadPackagesTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            // The adapter is emptied before parsing starts, because each parse task appends to it.
            packageAdapter.clear();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both folder paths are resolved on the worker thread; a missing folder or a null
            // listing leaves an empty array for that side.
            final String internalPath = ConfigureSettingsScreen.getInternalDownloadFolder(context);
            final String sdCardPath = ConfigureSettingsScreen.getSdCardDownloadFolder(getResources(), context);
            final File internalFolder = new File(internalPath);
            final File sdCardFolder = new File(sdCardPath);

            File[] packageFiles, internalFiles = new File[0], sdCardFiles = new File[0];

            if (internalFolder.exists()) {
                internalFiles = internalFolder.listFiles(fileFilter);
                if (internalFiles == null) {
                    internalFiles = new File[0];
                }
            }

            // When both settings point to the same folder, the SD card side is skipped so each
            // file is parsed only once.
            final boolean looksTheSame = (sdCardFolder.getPath().compareTo(internalFolder.getPath()) == 0);

            if (sdCardFolder.exists() && !looksTheSame) {
                sdCardFiles = sdCardFolder.listFiles(fileFilter);
                if (sdCardFiles == null) {
                    sdCardFiles = new File[0];
                }
            }

            packageFiles = concat(internalFiles, sdCardFiles);

            // With no files, the latch is never created and onPostExecute still runs
            // onLoadFinished, which shows the empty view.
            if (packageFiles.length == 0) {
                dismissProgressDialog();
                return null;
            }

            // One count per file, e.g. 2 internal and 3 SD card files give a latch of 5 that opens
            // after the fifth parse task counts down.
            CountDownLatch waitLatch = new CountDownLatch(packageFiles.length);
            for (File file : packageFiles) {
                // publishProgress moves each file to onProgressUpdate on the main thread, where
                // its parse task is started.
                publishProgress(file, waitLatch);
            }

            try {
                // Blocks this worker thread, not the main thread, until every parse task has
                // called countDown in its own onPostExecute.
                waitLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // The values always arrive as a file and its latch, in the order doInBackground
            // publishes them.
            File file = (File) values[0];
            CountDownLatch waitLatch = (CountDownLatch) values[1];

            // Each file gets its own parse task sharing the single latch.
            SessionHelper.executeTask(new ParsePackageTask(file, waitLatch), new Void[0]);
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            onLoadFinished(param);
        }

        protected void onLoadFinished(Void output) {
            // Runs on the main thread after the latch opens, so every package added by the parse
            // tasks is in the adapter before sorting.
            packageAdapter.sortByDate();
            packages = packageAdapter.getPackages();
            if (packageAdapter.isEmpty()) {
                if (isSelectMode()) {
                    // In select mode an empty result means no package fits the device, and the
                    // dialog's OK button closes the screen.
                    showNoCompatiblePackageDialog();
                }
                packageListView.setEmptyView(findViewById(R.id.fwPackagesEmptyView));
            }
            dismissProgressDialog();
        }
    }

    private void startLoadingPackages() {
        // A new task is created on each load, because an AsyncTask instance can be executed only
        // once.
        packageLoadTask = new LoadPackagesTask();
        SessionHelper.executeTask(packageLoadTask, new Void[0]);
    }

    @Override
    public void onSwipeDeletePackage(ClientInfo pkg) {
        // A single swiped package goes through the same confirm-and-delete path as a
        // multi-selection; a null package is ignored.
        List<ClientInfo> deletedPackages = new ArrayList<ClientInfo>();
        if (pkg != null) {
            deletedPackages.add(pkg);
            this.confirmDeletePackages(deletedPackages);
        }
    }

    private void showNoCompatiblePackageDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                final DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                Dialog.promptMe(context, R.string.FIRMWARE_NO_COMPATIBLE_PACKAGE,
                        R.string.STATUS_OK_BUTTON, dismiss);
            }
        });
    }

    /**
     * Parses one package file off the main thread, then on the main thread adds the result to the
     * adapter and releases its share of the latch.
     */
    private class ParsePackageTask extends AsyncTask<Void, ClientInfo, ClientInfo> {
        File file;
        CountDownLatch latch;

        public ParsePackageTask(File file, CountDownLatch latch) {
            this.file = file;
            this.latch = latch;
        }

        @Override protected ClientInfo doInBackground(Void... params) {
            return parseInBackground(params);
        }

        /**
         * Reads a cached or freshly parsed package for this task's file; a null result means the
         * zip had no readable package XML.
         */
        protected ClientInfo parseInBackground(final Void... voids) {
            final File file1 = file;
            return loadPackageFromFile(file1);
        }

        @Override protected void onPostExecute(ClientInfo result) {
            onPackageParsed(result);
        }

        protected void onPackageParsed(final ClientInfo pkg) {
            if (pkg != null) {
                // The url gets the bare file name used by the reload check, and the notes get the
                // absolute path used for deleting and for the Next screen.
                pkg.setUrl(file.getName());
                pkg.setNotes(file.getAbsolutePath());
                if (isSelectMode()) {
                    // In select mode a package is kept only when one of its supported actions
                    // equals the last device's model exactly.
                    final String str = AppState.lastItem.getDeviceModel();
                    if (packageHasFile(pkg, str)) {
                        packageAdapter.addPackage(pkg);
                    }
                } else {
                    packageAdapter.addPackage(pkg);
                }
            }
            // The countdown runs for every file, including null or filtered-out results, so the
            // latch always reaches zero once all tasks finish.
            latch.countDown();
            super.onPostExecute(pkg);
        }
    }

    /**
     * Returns a new array with the first array's files before the second's, e.g. lengths 2 and 3
     * give 5 with the first two taken from the first array.
     */
    public File[] concat(File[] first, File[] second) {
        int firstSize = first.length;
        int secondSize = second.length;
        File[] mergedFiles = new File[firstSize + secondSize];
        System.arraycopy(first, 0, mergedFiles, 0, firstSize);
        System.arraycopy(second, 0, mergedFiles, firstSize, secondSize);
        return mergedFiles;
    }

    /**
     * Exact, case-sensitive comparison against each supported action.
     */
    private boolean packageHasFile(ClientInfo pkg, String fileName) {
        for (String supportedFile : pkg.getSupportedActions()) {
            if (supportedFile.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private void createFileFilter() {
        // Accepts readable regular files whose name ends in .zip in any letter case; folders and
        // unreadable files are left out.
        fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return (file.canRead() && file.isFile() && isZipFileName(file.getName()));
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        // In context mode a click only redraws the row icon from its checked state and refreshes
        // the action mode's title and delete button.
        if (inContextMode) {
            ImageView packageAvatarIcon = (ImageView) itemView.findViewById(R.id.packageAvatarIcon);
            if (packageListView.isItemChecked(position)) {
                packageAvatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
            } else {
                packageAvatarIcon.setImageResource(R.drawable.ic_package_24dp);
            }
            // The action mode is taken from the adapter when none is held locally or when the
            // adapter reports its context menu as shown, so the one being invalidated is the
            // active one.
            if (actionMode == null || packageAdapter.getIsContextMenuShown()) {
                actionMode = packageAdapter.getActionMode();
            }
            actionMode.invalidate();
        } else {
            ClientInfo packageItem = packageAdapter.getItem(position);
            showPackageDetails(packageItem);
            // Check status and uncheck all. Then check clicked status
            if (isSelectMode()) {
                setAllItemSelection(false);
                packageListView.setItemChecked(position, true);
                this.supportInvalidateOptionsMenu();
            } else {
                // Don't check if normal mode
                packageListView.setItemChecked(position, false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
        // Long clicks are consumed and ignored in select mode, so no multi-selection can start
        // there.
        if (isSelectMode()) {
            return true;
        }
        // The first long click starts context mode with that row checked; later long clicks clear
        // the selection when every row is checked and check every row otherwise.
        if (!inContextMode) {
            inContextMode = true;
            packageListView.setItemChecked(position, true);
            if (!packageAdapter.getIsContextMenuShown()) {
                // An action mode is started only if the adapter is not already showing one, so two
                // contextual bars are never started.
                actionMode = this.startSupportActionMode(contextMenuCallback);
                packageAdapter.setShownContextMenu(true);
                packageAdapter.setActionMode(actionMode);
            }
        } else {
            if (packageListView.getCheckedCount() == packageListView.getCount()) {
                setAllItemSelection(false);
                this.supportInvalidateOptionsMenu();
            } else {
                // Select all here
                setAllItemSelection(true);
            }
        }
        if (actionMode == null || packageAdapter.getIsContextMenuShown()) {
            actionMode = packageAdapter.getActionMode();
        }
        // Invalidating makes onPrepareActionMode update the checked count and the delete item.
        actionMode.invalidate();

        return true;
    }

    public void setAllItemSelection(final boolean selected) {
        if (selected) {
            packageListView.selectAll();
        } else {
            packageListView.unselectAll();
        }
    }

    /**
     * Package info is cached in preferences keyed only by the file name, so a file with a known
     * name is never opened again.
     */
    private ClientInfo loadPackageFromFile(File packageFile) {
        final String fileName = packageFile.getName();
        if (AppPreferences.hasPackageInfo(context, fileName)) {
            return AppPreferences.loadPackageInfo(context, fileName);
        }

        ClientInfo readPackage = readPackageFromZip(packageFile);
        if (readPackage != null) {
            SelectPackageScreen.savePkgInfoInSharedPref(context, readPackage);
        }
        return readPackage;
    }

    /**
     * Reads only the first zip entry whose name contains FW_PACKAGE_XML and parses it into a
     * package. Any exception is printed and gives null, since pkg is assigned only after a
     * successful parse.
     */
    private ClientInfo readPackageFromZip(File packageFile) {
        ClientInfo pkg = null;
        FileInputStream fin = null;
        ZipInputStream zin = null;
        ByteArrayOutputStream bos = null;
        int nRead;
        ZipEntry ze;
        byte[] buffer;
        ByteArrayInputStream in = null;

        try {
            fin = new FileInputStream(packageFile);
            zin = new ZipInputStream(fin);

            while ((ze = zin.getNextEntry()) != null) {
                if (ze.getName().contains(FW_PACKAGE_XML)) {
                    // The buffer is sized from the entry's declared size when it is known. The read
                    // loop still appends every chunk into bos, so the full entry is collected no
                    // matter how many reads it takes.
                    buffer = new byte[ze.getSize() > 0 ? (int) ze.getSize() : 8192];
                    bos = new ByteArrayOutputStream();
                    // For a declared size of 2000 the buffer holds 2000 bytes, and an unknown size
                    // of -1 falls back to 8192; the loop collects the whole entry either way.
                    while ((nRead = zin.read(buffer)) != -1) {
                        bos.write(buffer, 0, nRead);
                    }
                    byte[] fileBuffer = bos.toByteArray();
                    in = new ByteArrayInputStream(fileBuffer);

                    // Only the first element of the parsed XML is passed to the package parser.
                    XmlElement node = (XmlElement) XmlMessageCodec.parseXml(in).firstElement();
                    pkg = XmlMessageCodec.parsePackageInfo(node);

                    // Scanning stops at the first matching entry.
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed only if it was opened, so a failure early in the try does not
            // cause a null dereference here.
            try {
                if (fin != null) {
                    fin.close();
                }
                if (zin != null) {
                    zin.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pkg;
    }

    private boolean isZipFileName(String fileName) {
        // Case-insensitive suffix test, e.g. "FW.ZIP" passes and "fw.zip.bak" does not.
        return fileName.toLowerCase().endsWith(".zip");
    }

    /**
     * Fills the shared details dialog from a package and shows it unless it is already open. It
     * depends on createDetailsDialog having set the text view fields.
     */
    private void showPackageDetails(final ClientInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timestamp is turned into a string before formatting, and the type and
                // release labels go through helpers defined outside this class.
                String nodeDate = DeviceInfo.formatDate(String.valueOf(info.getTimestamp()), context);
                String packageDescription = getReleaseType(info.getDescription());
                typeText.setText(getPackageType(info.getDeviceCode()));
                dateText.setText(nodeDate);
                versionText.setText(info.getDisplayName());
                descriptionText.setText(info.getServer());
                publisherText.setText(info.getSummary());
                releaseTypeText.setText(packageDescription);
                if (detailsDialog != null && !detailsDialog.isShowing()) {
                    detailsDialog.show();
                }
            }
        });
    }

    /*
    DIRECT FIRMWARE delete firmware package.
     */
    private void confirmDeletePackages(final List<ClientInfo> selected) {

        // Runs on the UI thread because the dialog may be requested from list or action mode
        // callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                final int promptHeadingId = R.string.DEVICE_INFO_DELETE_CONFIRMATION;
                final int posButtonTextId = R.string.MENU_DELETE;
                final int negButtonTextId = R.string.STATUS_NO_BUTTON;

                final DialogInterface.OnClickListener deleteAccounts = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Process the delete
                        deletePackages(selected);
                        // The list is reloaded after deleting so the adapter and the packages
                        // snapshot lose the removed files.
                        startLoadingPackages();
                    }
                };
                Dialog.questionMe(context, promptHeadingId, posButtonTextId, negButtonTextId, deleteAccounts, null);
            }
        });
    }

    /**
     * Drives the contextual bar used for multi-select delete, and keeps the status bar colour, the
     * context mode flag and the adapter's shown flag in step.
     */
    ActionMode.Callback contextMenuCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only Lollipop and later allow setting the status bar colour, so the save and
                // restore are guarded the same way.
                savedStatusBarColor = getWindow().getStatusBarColor();
                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.orange_700));
            }
            FirmwarePackagesScreen.this.getMenuInflater().inflate(R.menu.menu_firmware_packages_contextual, menu);
            inContextMode = true;
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The title shows the checked count, e.g. "3", and delete is disabled with an empty
            // title when nothing is checked.
            MenuItem deleteMenuItem = menu.findItem(R.id.firmwarePackagesContextualDelete);
            if (packageListView.getCheckedCount() > 0) {
                deleteMenuItem.setEnabled(true);
                mode.setTitle(String.valueOf(packageListView.getCheckedCount()));
            } else {
                deleteMenuItem.setEnabled(false);
                mode.setTitle(getString(R.string.EMPTY_STRING));
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The checked packages are collected before mode.finish(), because finishing runs
            // onDestroyActionMode, which clears every selection.
            final List<ClientInfo> selected = getCheckedPackages();
            switch (item.getItemId()) {
                case R.id.firmwarePackagesContextualDelete:
                    confirmDeletePackages(selected);
                    break;
                default:
                    // Do nothing
            }

            // Close the action mode
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The saved colour is restored first; the context mode flag guard then keeps the
            // selection clearing and adapter reset from running twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(savedStatusBarColor);
            }
            if (inContextMode) {
                inContextMode = false;
                setAllItemSelection(false);
                packageAdapter.setShownContextMenu(false);
            }
        }
    };

    /**
     * Walks every list position in order and maps each checked one to its adapter item, so the
     * result follows list order.
     */
    private List<ClientInfo> getCheckedPackages() {
        List<ClientInfo> selectedPkgs = new ArrayList<ClientInfo>();
        ClientInfo pkg;
        SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();

        for (int index = 0; index < packageListView.getCount(); index++) {
            if (checkedPositions.get(index)) {
                pkg = packageAdapter.getItem(index);
                selectedPkgs.add(pkg);
            }
        }

        return selectedPkgs;
    }

    /**
     * Returns the lowest checked package, or a new empty ClientInfo when nothing is checked.
     */
    private ClientInfo getFirstCheckedPackage() {
        ClientInfo pkg = new ClientInfo();
        SparseBooleanArray checkedPositions = packageListView.getCheckedItemPositions();

        for (int index = 0; index < packageListView.getCount(); index++) {
            if (checkedPositions.get(index)) {
                pkg = packageAdapter.getItem(index);
                break;
            }
        }

        return pkg;
    }

    /**
     * In the usual branch, the text before the first "?" is split on "/" and the last token is
     * returned, e.g. "dl/fw/pkg.zip?v=2" gives "pkg.zip"; a plain file name comes back unchanged.
     */
    private String getFileNameFromPath(String path) {
        String[] tokens = null;
        // file path may have a backslash.
        if (path.contains(Pattern.quote("?"))) {
            tokens = path.split("\\\\");
        } else {
            path = path.split(Pattern.quote("?"))[0];
            tokens = path.split(Pattern.quote("/"));
        }
        return tokens[tokens.length - 1];
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    private void deletePackages(List<ClientInfo> list) {
        String fileToDelete;
        for (ClientInfo pkg : list) {

            // DIRECT FIRMWARE delete firmware package.
            fileToDelete = pkg.getNotes();
            // Notes hold the absolute path set when the package was parsed.
            FileHandler.deleteFile(context, fileToDelete);
        }
    }

    /**
     * Posted to the UI thread so the load task can call it from any of its steps.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog.showProgressDialog(context, "");
            }
        });
    }

    private void dismissProgressDialog() {
        // Also called from doInBackground when no files are found, which is why it posts to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog.dismissProgressDialog();
            }
        });
    }

    /**
     * Decides on resume whether the list must be rebuilt from disk. A reload happens when no load
     * has run yet, the list is empty, the count differs from the folder's zip count, or a listed
     * package's file is gone.
     */
    private boolean needsPackageReload() {
        final String firmwarePkgFolder = AppPreferences.getFwDownloadFolder(context);
        File reference = new File(firmwarePkgFolder);
        File[] testArray = new File[0];
        // Stays -1 when the folder is missing or cannot be listed, so any cached count then
        // differs and forces a reload.
        int itemCount = -1;

        if (reference.exists()) {
            testArray = reference.listFiles(fileFilter);
            if (testArray != null) {
                itemCount = testArray.length;
            }
        }
        boolean reload = (
                packageLoadTask == null ||
                        packages.isEmpty() || packages.size() != itemCount ||
                        packagesOutOfSync(packages, testArray)
        );
        return reload;
    }

    /**
     * Checks only that each listed package's file name is still in the folder, e.g. four packages
     * against four files with one renamed is out of sync.
     */
    private boolean packagesOutOfSync(List<ClientInfo> installedPackages, File[] filePackages) {
        boolean outOfSync = false;
        final List<String> pkgNameList = getPackageFileNames(installedPackages);
        final List<String> fileNameList = getFileNames(filePackages);
        for (String item : pkgNameList) {
            if (!listContainsString(fileNameList, item)) {
                outOfSync = true;
                break;
            }
        }
        return outOfSync;
    }

    private List<String> getPackageFileNames(List<ClientInfo> packages) {
        final List<String> result = new ArrayList<>();
        for (ClientInfo pack : packages) {
            String fileName = this.getFileNameFromPath(pack.getUrl());
            result.add(fileName);
        }
        return result;
    }

    private List<String> getFileNames(File[] files) {
        final List<String> result = new ArrayList<>();
        for (File file : files) {
            result.add(file.getName());
        }
        return result;
    }

    /**
     * Exact, case-sensitive match; an empty list gives false.
     */
    private boolean listContainsString(List<String> list, String target) {
        boolean result = false;
        for (String item : list) {
            if (item.equals(target)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isSelectMode() {
        // Select mode is decided only by the launching intent's action, so it stays the same for
        // the life of the screen.
        final String action = getIntent().getAction();
        return (action != null && action.equals(SELECT_MODE));
    }
}
