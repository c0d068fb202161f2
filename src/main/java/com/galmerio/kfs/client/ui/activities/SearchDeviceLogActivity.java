/*
 * Lets the user search device event log entries loaded once when the screen opens. If permissions
 * are granted, onCreate sets up the toolbar and views, then fills searchableLogs from
 * EventLogStore. Each query from the search view goes to LogFilterPresenter with that full list.
 * The activity is passed to the presenter as its SingleListHostView, and showItems puts a result
 * list on screen. No item click listener is set, so this screen only lists results.
 */
package com.galmerio.kfs.client.ui.activities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.EventLogStore;
import com.galmerio.kfs.client.model.LogEntry;
import com.galmerio.kfs.client.presenter.LogFilterPresenter;
import com.galmerio.kfs.client.ui.adapter.LogListAdapter;
import com.galmerio.kfs.client.view.SingleListHostView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceLogActivity extends PermissionActivity implements SingleListHostView {

    private SearchViewActionBar searchBar;
    private ListView deviceLogList;
    private LogListAdapter adapter;
    private TextView resultsText;
    private ImageView searchIcon;
    /**
     * Full log set filled once in onCreate and passed whole to every query.
     */
    private List<LogEntry> searchableLogs;
    /**
     * List the adapter reads; showItems swaps its contents in place so the adapter's reference
     * stays valid.
     */
    private List<LogEntry> allLogs;
    private LogFilterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(
                this, R.layout.client_layout_device_log_search
        );

        // When permissions are missing, views, lists and presenter stay null and searchBar is
        // never created.
        if (hasRequiredPermissions()) {
            setupToolbar();
            initViews();
            List<LogEntry> logs = EventLogStore.getInstance().loadEvents(this);
            // A null result from loadEvents leaves searchableLogs empty.
            if (logs != null) {
                searchableLogs.addAll(logs);
            }
        }
    }

    /**
     * getSupportActionBar is checked for null here before use; searchBar is still created either
     * way, which lets onCreateOptionsMenu wire the search view.
     */
    public void setupToolbar() {
        new ToolbarHelper(this).setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        searchBar = new SearchViewActionBar(this);
    }

    /**
     * Starts with only the search icon visible. It creates searchableLogs, so it has to run before
     * onCreate adds the loaded entries.
     */
    public void initViews(){
        deviceLogList = (ListView) findViewById(R.id.lv_search_device_logs);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        presenter = new LogFilterPresenter(this, this);
        resultsText.setVisibility(View.GONE);
        deviceLogList.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        allLogs = new ArrayList<>();
        searchableLogs = new ArrayList<>();
        adapter = new LogListAdapter(this, allLogs);
        deviceLogList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the screen, but the call still falls through to the superclass
        // and returns its result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        // Skips search wiring when setupToolbar did not run because permissions were missing.
        if (searchBar != null) {
            setupSearchView(menu, searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void setupSearchView(final Menu menu, final MenuItem menuItem) {
        searchBar.setSearchViewActionBar(menuItem);

        // Opens the search field expanded at once while it can still collapse to an icon.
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

        // Only the a callback filters, and it does so against the full searchableLogs; b returns
        // false without filtering.
        searchBar.getSearchView().setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        presenter.filterLogs(query, searchableLogs);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    @Override
    public void showItems(List<LogEntry> list) {
        // Sets log-specific empty texts on the shared empty view and attaches it, so an empty
        // result shows that view instead of a blank list.
        View emptyView = findViewById(R.id.id_search_empty);
        ((TextView) emptyView.findViewById(R.id.tv_no_device_log_list_found))
                .setText(getString(R.string.EMPTY_DEVICE_LOG_SEARCH_TITLE));
        ((TextView) emptyView.findViewById(R.id.tv_log_list_desc))
                .setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        deviceLogList.setEmptyView(emptyView);
        // Leaves the idle state: the list and result text appear and the search icon is hidden.
        deviceLogList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        allLogs.clear();
        allLogs.addAll(list);
        adapter.notifyDataSetChanged();
    }
}
