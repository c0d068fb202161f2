/*
 * Lets the user search a device list loaded once at start-up and open one device's details. If
 * permissions are granted, onCreate builds the toolbar and views, then fills searchableDevices
 * from DeviceStatusHelper. Each query from the search view goes to ItemFilterPresenter2 with that
 * full list. The activity is passed to the presenter as its SingleListView, and results are shown
 * through showItems, which refills allDevices, the list the adapter draws. Choosing a row starts
 * DeviceInformationActivity and finishes this screen.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.presenter.ItemFilterPresenter2;
import com.galmerio.kfs.client.ui.adapter.DeviceListAdapter3;
import com.galmerio.kfs.client.view.SingleListView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceActivity extends PermissionActivity implements
        AdapterView.OnItemClickListener, SingleListView {

    private SearchViewActionBar searchBar;
    private ListView deviceList;
    private DeviceListAdapter3 adapter;
    private ItemFilterPresenter2 presenter;
    private ToolbarHelper toolbarHelper;
    /**
     * Full set loaded in onCreate; the activity fills it once and passes it whole to every search,
     * so each query starts from all devices rather than from the previous results.
     */
    private List<DeviceInfo2> searchableDevices;
    /**
     * Backing list given to the adapter in initViews; showItems replaces its contents in place
     * instead of reassigning it, so the adapter keeps reading the same list object.
     */
    private List<DeviceInfo2> allDevices;
    private TextView resultsText;
    private ImageView searchIcon;

    /**
     * searchBar is created only here; onCreateOptionsMenu skips wiring the search view while it is
     * null, which is the case when permissions were missing.
     */
    public void setupToolbar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchBar = new SearchViewActionBar(this);
    }

    /**
     * Puts the screen in its idle state, with the list and result text hidden and only the search
     * icon shown, until showItems runs. It must run before onCreate adds devices, because it
     * creates searchableDevices.
     */
    public void initViews(){
        deviceList = (ListView) findViewById(R.id.id_lv_search_device);
        deviceList.setOnItemClickListener(this);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        resultsText.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        presenter = new ItemFilterPresenter2(this, this);
        allDevices = new ArrayList<>();
        searchableDevices = new ArrayList<>();
        adapter = new DeviceListAdapter3(this, allDevices);
        deviceList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_device_search);
        // Without the required permissions nothing past the layout is set up, so every view, list
        // and presenter field stays null.
        if (hasRequiredPermissions()) {
            setupToolbar();
            initViews();
            List<DeviceInfo2> devices =
                DeviceStatusHelper.getInstance().loadDevices(this);
            // loadDevices may return null; searchableDevices then stays empty rather than failing.
            if (devices != null) {
                searchableDevices.addAll(devices);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        // A null searchBar means setupToolbar never ran, so the menu is still inflated but its
        // search view is left unconfigured.
        if (searchBar != null) {
            setupSearchView(menu, searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeScreen();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts rows of the filtered results the adapter shows, so the device is looked
        // up through the adapter and not in searchableDevices.
        DeviceInfo2 device = adapter.getDevice(position);
        Intent intent = new Intent(SearchDeviceActivity.this, DeviceInformationActivity.class);
        intent.putExtra("KEY_ID", device.getDeviceId());
        intent.putExtra("KEY_NAME", device.getSerialNumber());
        // The online and managed flags are worked out from the device's status fields here, so the
        // details screen receives plain booleans.
        intent.putExtra("KEY_DEVICE_IS_ONLINE", DeviceStatusHelper.isOnlineStatus(device.getStatusType()));
        intent.putExtra("KEY_DEVICE_IS_MANAGED", DeviceStatusHelper.isManagedStatus(device.getManagementStatus()));
        startActivity(intent);
        // Finishing after the launch removes this search screen from the back stack, so leaving
        // the details screen does not return here.
        closeScreen();
    }

    private void setupSearchView(final Menu menu, final MenuItem menuItem) {
        searchBar.setSearchViewActionBar(menuItem);

        // Together these two calls open the field already expanded while still letting it fall
        // back to an icon when collapsed.
        searchBar.getSearchView().setIconified(false);
        searchBar.getSearchView().setIconifiedByDefault(true);

        // The a callback hides the overflow items and calls setmSearchViewVisibility(false); both
        // callbacks return true.
        MenuItemCompat.setOnActionExpandListener(menuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchBar.hideOverflow(menu, menuItem);
                        searchBar.setmSearchViewVisibility(false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });

        // Filtering happens only in the a callback, always against the full searchableDevices
        // list; b does nothing and returns false.
        searchBar.getSearchView().setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        presenter.filterItems(query, searchableDevices);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    @Override
    public void showItems(List<DeviceInfo2> devices) {
        // Each call relabels the shared empty view with device-specific texts and attaches it, so
        // a result list with no entries shows that view in place of the list.
        View emptyView = findViewById(R.id.id_search_empty);
        ((TextView) emptyView.findViewById(R.id.tv_no_device_list_found))
                .setText(getString(R.string.EMPTY_DEVICE_SEARCH_TITLE));
        ((TextView) emptyView.findViewById(R.id.tv_device_list_desc))
                .setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        deviceList.setEmptyView(emptyView);
        deviceList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        // Clearing before addAll makes the new results replace the old ones; notifyDataSetChanged
        // then makes the adapter redraw from allDevices.
        allDevices.clear();
        allDevices.addAll(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared exit path for the up button, a row choice and the back key.
     */
    public void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then closeScreen calls finish.
        super.onBackPressed();
        closeScreen();
    }

}
