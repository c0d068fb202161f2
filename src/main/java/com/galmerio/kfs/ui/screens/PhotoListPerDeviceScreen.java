/*
 * Shows the photos stored on the phone, grouped by device: a horizontal strip of device thumbnails
 * sits above a grid of the selected device's photos. Every rebuild of the strip goes through
 * refreshDeviceList, which reads all devices from MfpDeviceHandler and photo records from
 * PhotoHandler. Both the strip and the grid read and write the shared fields selectedDevice,
 * photos and selectedIndex. Tapping a device thumbnail runs onTouch, which fires onClick to swap
 * the grid's data and then highlightDevice to record the highlighted position. The search box,
 * options menu, swipe refresh and floating camera button all feed back into the same rebuild.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.PermissionManager;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.ui.components.PhotoThumbnailView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.BitmapUtils;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.Vector;

/**
 * The Photo List Screen Implementation
 */
public class PhotoListPerDeviceScreen extends Fragment implements View.OnClickListener, View.OnTouchListener, FabClickListener, NavDrawerMainActivity.OnBackDeviceListScreenListener {

    private View emptyView;
    private GridView photoGrid;
    /**
     * Records shown in the grid; the same Vector is passed to PhotoViewScreen when a cell is
     * tapped, so the viewer pages through exactly what the grid shows, including search results.
     */
    private Vector<FileRecord> photos;
    private Vector<BugReport> devices;
    private LinearLayout deviceContainer;
    private BaseScreen activity;
    private PhotoHandler repository = new PhotoHandler(this.getActivity());
    /**
     * Device whose photos fill the grid. Rebuilds and searches keep it if it is already set and
     * only fall back to the first listed device when it is null.
     */
    public BugReport selectedDevice;
    PhotoThumbnailView photoAdapter;
    /**
     * Position of the highlighted child inside deviceContainer, not inside devices: devices
     * without photos get no thumbnail. With devices A (no photos), B and C, B is index 0 and C is
     * index 1.
     */
    private int selectedIndex = 0;
    private View rootView;
    private FabAnimator fabController;
    private SearchViewActionBar searchBar;
    private SwipeRefreshLayoutManager refreshManager;
    /**
     * Set by onBackDeviceListScreen; while true, onResume skips rebuilding the list.
     */
    private boolean returnedFromDeviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.layout_photo_main, container, false);
        // The cast assumes the hosting activity is a BaseScreen, which the permission check and
        // menu refresh below rely on.
        activity = (BaseScreen) getActivity();

        //if permission is accepted
        if (activity.allRequiredPermissionsGranted()) {

            setupActionBar();

            AppState.appContext = activity;

            setHasOptionsMenu(true);
            photoGrid = (GridView) rootView.findViewById(R.id.thumbnailGridView);
            //prepare search bar
            searchBar = new SearchViewActionBar(activity);
            //prepare fab button
            fabController = new FabAnimator(activity);
            fabController.initFab();

            // Initialize SwipeRefreshLayout
            SwipeRefreshLayout mSwipeRefreshLayout =
                    (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
            refreshManager = new SwipeRefreshLayoutManager(getActivity(), mSwipeRefreshLayout);
            // The rebuild below runs synchronously on the UI thread, so the spinner is switched
            // off straight away rather than after the work finishes.
            refreshManager.getmSwipeRefreshLayout().setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                            refreshDeviceList();
                        }
                    }
            );

            photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
                    // The viewer receives its state through static fields, so all three must be
                    // set before startActivity; the clicked cell's view id is passed as the
                    // current id.
                    PhotoViewScreen.currentId = v.getId();
                    PhotoViewScreen.device = selectedDevice;
                    PhotoViewScreen.photoList = photos;
                    Intent intent = new Intent(activity, PhotoViewScreen.class);
                    activity.startActivity(intent);
                }
            });

            //if there is no appContext, exit "No photos for display" screen
            if (null == AppState.appContext) {
                activity.finish();
            }

            // check whether any devices are available
            boolean isDeviceListEmpty = MfpDeviceHandler.getInstance(activity).getAllDevices().isEmpty();

            // show the fab only when the phone has a camera and devices exist
            final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
            // The camera button is offered only when the phone has a camera and at least one
            // device exists to attach photos to.
            if (DeviceInfo.hasCamera(activity) && !isDeviceListEmpty) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        } else {
            activity.finish();
        }

        return rootView;
    }

    private void refreshDeviceList() {
        boolean devicesListed = false;
        // Views are looked up on every call because this method also runs from onResume, search
        // collapse and after a delete, not only after onCreateView.
        deviceContainer = (LinearLayout) rootView.findViewById(R.id.deviceListPContainer);
        emptyView = rootView.findViewById(R.id.emptyListView);
        boolean firstDeviceSelected = false;//keeps track if 1st list item has been selected

        devices = MfpDeviceHandler.getInstance(activity).getAllDevices();
        // Old thumbnails are dropped first so repeated refreshes never duplicate entries.
        deviceContainer.removeAllViews();

        //populate device thumbnails
        if (devices.size() != 0) {
            DeviceThumbnailView dTV;
            for (BugReport device : devices) {
                // Only devices that already have at least one photo get a thumbnail; their first
                // photo becomes the thumbnail image.
                FileRecord report = repository.getFirstPhoto(device);
                if (report != null) {
                    dTV = createDeviceThumbnail(device, report.getChecksum());
                    deviceContainer.addView(dTV);
                    if (!firstDeviceSelected) {
                        //keep the current selection, otherwise select the first device with photos
                        selectedDevice = (selectedDevice != null) ? selectedDevice : device;
                        firstDeviceSelected = true;
                        devicesListed  = true;
                    }
                }
            }

            if (devicesListed) {

                deviceContainer.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // Photos come from selectedDevice, which may be an earlier selection rather than
                // the first device listed here.
                photos = repository.getPhotos(selectedDevice);
                photoAdapter = new PhotoThumbnailView(activity.getApplicationContext(), photos);
                photoGrid.setAdapter(photoAdapter);
                // getChildAt returns null when the old index is past the end, for example index 3
                // after a delete leaves two thumbnails, so the selection falls back to the first
                // thumbnail.
                View view = deviceContainer.getChildAt(selectedIndex);
                if (view == null) {
                    selectedIndex = 0;
                    view = deviceContainer.getChildAt(selectedIndex);
                }
                // performClick routes through onClick, which reloads the grid only if this
                // thumbnail's device name differs from selectedDevice.
                view.performClick();
                view.setBackgroundColor(AppState.colorPrimaryLight);
            }
        }

        // Covers both no stored devices and devices that all lack photos: only the empty view
        // stays visible.
        if (!devicesListed) {
            emptyView.setVisibility(View.VISIBLE);
            deviceContainer.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
        }

        //refresh options menu
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // if permission is accepted <then> create the layout
        if (activity.allRequiredPermissionsGranted() && !returnedFromDeviceList) {
            setupActionBar();
            refreshDeviceList();
            // show or hide the fab
            boolean hasDevices = !MfpDeviceHandler.getInstance(activity).getAllDevices().isEmpty();
            if (DeviceInfo.hasCamera(activity) && hasDevices) {
                fabController.toggleFab(View.VISIBLE);
            } else {
                fabController.toggleFab(View.GONE);
            }
        }
        returnedFromDeviceList = false;
    }

    private void setupActionBar() {
        NavDrawerItemFragmentActionBar actionBar = new NavDrawerItemFragmentActionBar(activity);
        actionBar.setActionBar(1/*photo tab*/);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first stops menu items from piling up, since this runs again after each
        // supportInvalidateOptionsMenu.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.menu_photo_list, menu);
        setupSearch(menu);

    }

    private void setupSearch(final Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.search);
        // searchBar is only created when permissions were granted in onCreateView; without it no
        // search listeners are attached.
        if (searchBar != null) {
            searchBar.setSearchViewActionBar(searchItem);

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While searching, the camera button and every other menu item are hidden so
                    // only the search field remains.
                    fabController.toggleFab(View.GONE);
                    hideOtherMenuItems(menu, searchItem);
                    searchBar.setmSearchViewVisibility(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing restores the full, unfiltered strip. Because refreshDeviceList
                    // invalidates the options menu, the menu is inflated again and the items
                    // hidden on expand come back.
                    refreshDeviceList();
                    fabController.toggleFab(View.VISIBLE);
                    return true;
                }
            });

            searchBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty submit is ignored and leaves the current strip unchanged.
                    if (!query.isEmpty()) {
                        // Only devices returned by filterReports from the last loaded devices list
                        // are considered; each is then tested in two ways.
                        Vector<BugReport> searchResults = repository.filterReports(query, devices);
                        deviceContainer.removeAllViews();

                        if (!searchResults.isEmpty()) {
                            boolean matchFound = false;
                            for (BugReport device : searchResults) {
                                // Case-insensitive match on the device name: the query "lab"
                                // matches "Lab-2". A matching device is shown with its first photo
                                // and all of its photos.
                                if (device.getUserName().toLowerCase().contains(query.toLowerCase())) {
                                    FileRecord firstPhoto = repository.getFirstPhoto(device);
                                    if (firstPhoto != null) {
                                        deviceContainer.addView(createDeviceThumbnail(device, firstPhoto.getChecksum()));
                                        // Only the first match sets the grid contents; later
                                        // matches just add thumbnails to the strip.
                                        if (!matchFound) {
                                            selectedDevice = (selectedDevice != null) ? selectedDevice : device;
                                            photos = repository.getPhotos(selectedDevice);
                                            matchFound = true;
                                        }
                                    }
                                } else {
                                    //device name does not match, but its photos may
                                    Vector<FileRecord> reports = repository.findPhotosByName(query, device);
                                    if (reports != null) {
                                        deviceContainer.addView(createDeviceThumbnail(device, reports.get(0).getChecksum()));
                                        if (!matchFound) {
                                            selectedDevice = (selectedDevice != null) ? selectedDevice : device;
                                            photos = reports;
                                            matchFound = true;
                                        }
                                    }
                                }
                            }

                            if (matchFound) {
                                //update view with filtered results
                                deviceContainer.setVisibility(View.VISIBLE);
                                photoGrid.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                // Reuses the adapter built by refreshDeviceList and swaps its data
                                // instead of creating a new one.
                                photoAdapter.setReports(photos);
                                photoAdapter.notifyDataSetChanged();
                                View view = deviceContainer.getChildAt(selectedIndex);
                                if (view == null) {
                                    selectedIndex = 0;
                                    view = deviceContainer.getChildAt(selectedIndex);
                                }
                                // Same index fallback and click as in refreshDeviceList, applied
                                // to the filtered strip.
                                view.performClick();
                                view.setBackgroundColor(AppState.colorPrimaryLight);
                            }
                            if (!matchFound) {
                                emptyView.setVisibility(View.VISIBLE);
                                deviceContainer.setVisibility(View.GONE);
                                photoGrid.setVisibility(View.GONE);
                            }
                        }
                        else {
                            //no devices found in search
                            emptyView.setVisibility(View.VISIBLE);
                            deviceContainer.setVisibility(View.GONE);
                            photoGrid.setVisibility(View.GONE);
                        }

                    }
                    // Returning true marks the submit as handled by this listener.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Returning false means typing alone does nothing; filtering happens only on
                    // submit.
                    return false;
                }
            });
        }
    }

    private void hideOtherMenuItems(Menu menu, MenuItem searchItem) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Compares by reference, so only the exact search item stays visible.
            if (item != searchItem)
                item.setVisible(false);
        }
    }

    /*
     * enable "send all" and "delete all" only when the selected device has photos
     * */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem sendAll = menu.findItem(R.id.sendAllFilesPhoto);
        MenuItem deleteAll = menu.findItem(R.id.deleteAllFilesPhoto);
        // Both items must exist in the current menu; during search they are hidden but still
        // looked up here.
        if (activity.allRequiredPermissionsGranted() && sendAll != null && deleteAll != null) {
            // Both actions share one flag, so they are always enabled or disabled together.
            boolean itemsPresent = repository.hasPhotos(selectedDevice);
            sendAll.setEnabled(itemsPresent);
            deleteAll.setEnabled(itemsPresent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                return true;
            case R.id.sendAllFilesPhoto:
                // Photos are read again at tap time rather than taken from the grid, so a filtered
                // search result does not narrow what is sent.
                Vector<FileRecord> reportList = repository.getPhotos(selectedDevice);

                if (reportList.size() > 0) {
                    // The task event carries the selected device's name. The listener taken from
                    // MainScreenController is registered as the dialog listener, the cancel flag
                    // is cleared, and the event is then dispatched through that listener.
                    TaskEvent event = new TaskEvent(30, selectedDevice.getUserName());
                    TaskResultListener mainListener = (TaskResultListener) MainScreenController.refreshDeviceStatus();
                    AppState.setDialogListener(mainListener);
                    AppState.cancelRequested = false;
                    AppState.dialogListener.onTaskResult(event);
                }
                return true;
            case R.id.deleteAllFilesPhoto:
                reportList = repository.getPhotos(selectedDevice);

                if (reportList.size() > 0) {
                    // Deletion only happens after the user confirms in the dialog.
                    confirmDeleteAll();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private DeviceThumbnailView createDeviceThumbnail(BugReport device, String filePath) {
        DeviceThumbnailView deviceThumbnail = new DeviceThumbnailView(activity);
        deviceThumbnail.setOrientation(LinearLayout.VERTICAL);

        ImageView icon = new ImageView(activity);
        TextView name = new TextView(activity);

        // Thumbnail size derives from screen width: at 1080 pixels, w = 270 and h = 3*270/4 = 202
        // after integer division.
        int w = SessionHelper.getScreenWidthFor(activity.getApplicationContext()) / 4;
        int h = (3 * w) / 4;
        // The larger side is used as the decode target, which is w for any positive width, so the
        // decoded bitmap is big enough before cropping.
        int rawResourceWidth = w > h ? w : h;

        /* Icon view config*/
        icon.setAdjustViewBounds(true);
        icon.setMinimumWidth(w);
        icon.setMaxHeight(h);

        // The value passed as filePath comes from the record's getChecksum. The bitmap is decoded
        // at reduced size, then rotated by rotateImage.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(filePath, rawResourceWidth);
        bitmap = BitmapUtils.rotateImage(filePath, bitmap);

        if (bitmap != null) {
            // extractThumbnail crops and scales to exactly w by h, so every device tile has the
            // same size.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, w, h);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setImageBitmap(thumbnail);
        } else {
            // A placeholder icon is shown when the bitmap is null, so a failed load still leaves
            // the device selectable.
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.ic_image_failed_64dp);
        }

        name.setText(device.getUserName());
        name.setGravity(Gravity.CENTER);
        deviceThumbnail.setPadding(10, 10, 10, 10);
        deviceThumbnail.addView(icon);
        deviceThumbnail.addView(name);
        // Touch handles the highlight and fires the click; the click listener does the actual
        // device switch.
        deviceThumbnail.setOnTouchListener(this);
        deviceThumbnail.setOnClickListener(this);
        deviceThumbnail.setDevice(device);

        return deviceThumbnail;
    }

    private void confirmDeleteAll() {
        // Posting to the UI thread lets this be called from any thread while the dialog is always
        // built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.questionMe(activity, R.string.PHOTOS_DELETE_ALL_CONFIRMATION,
                        R.string.MENU_DELETE, R.string.STATUS_NO_BUTTON,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAllPhotos();
                            }
                        },
                        null);
            }
        });
    }

    private void deleteAllPhotos() {
        // The progress dialog stays up until the background delete finishes and the UI-thread
        // callback dismisses it.
        Dialog.showProgressDialog(activity, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deletion runs off the UI thread on its own PhotoHandler instance. The view
                // rebuild afterwards must return to the UI thread because it touches views.
                new PhotoHandler(activity).deletePhotos(selectedDevice);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog.dismissProgressDialog();
                        refreshDeviceList();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        DeviceThumbnailView thumbnail = (DeviceThumbnailView) view;
        BugReport tappedDevice = thumbnail.getDevice();
        // The switch happens only when the tapped device has a different name from the current
        // one. Re-tapping the selected device does nothing, and nothing happens while
        // selectedDevice is null.
        if (tappedDevice != null && selectedDevice != null &&
                !tappedDevice.getUserName().equals(selectedDevice.getUserName()))
        {
            selectedDevice = thumbnail.getDevice();
            // Also published to AppState.lastItem so other screens can see the latest selection.
            AppState.lastItem = selectedDevice;
            photos = repository.getPhotos(selectedDevice);
            photoAdapter.setReports(photos);
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the gesture, so the view's normal click handling never runs;
        // performClick on press is what triggers onClick.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(AppState.colorAccent);
                v.performClick();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the tile returns to the selected color and the others are
                // cleared.
                v.setBackgroundColor(AppState.colorPrimaryLight);
                highlightDevice(v);
                return true;
        }

        return false;
    }

    private void highlightDevice(View v) {
        View deviceItem;
        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            deviceItem = deviceContainer.getChildAt(i);
            // Every tile except the touched one is reset to transparent, and the touched tile's
            // position is saved so later rebuilds reselect it.
            if (!deviceItem.equals(v)) {
                int color = Color.TRANSPARENT;
                deviceItem.setBackgroundDrawable(new ColorDrawable(color));
            } else {
                selectedIndex = i;
            }
        }
    }

    // device thumbnail that remembers the device it shows
    class DeviceThumbnailView extends LinearLayout {

        private BugReport device;

        public DeviceThumbnailView(Context context) {
            super(context);
        }

        public BugReport getDevice() {
            return device;
        }

        public void setDevice(BugReport device) { this.device = device; }
    }

    // implementation of fab button click listener
    @Override
    public void onFabClick() {
        // The flag is set before launching the camera so the save screen lets the user choose the
        // device for the new photo.
        ImageSaveScreen.allowDeviceSelect = true;
        PermissionManager.openCameraScreen(activity, false);
    }

    // keeps onResume from rebuilding the list after returning to the device list
    @Override
    public void onBackDeviceListScreen() {
        returnedFromDeviceList = true;
    }
}
