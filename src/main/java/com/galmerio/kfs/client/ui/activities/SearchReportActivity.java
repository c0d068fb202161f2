/*
 * Lets the user search reports loaded once when the screen opens and open a chosen report's
 * details. If permissions are granted, onCreate sets up the toolbar and views, then fills
 * searchableReports from ReportHelper.loadNotificationList. Each query from the search view goes
 * to DeviceFilterPresenter.filterDevices with that full list. The activity is passed to the
 * presenter as its ItemListView, and showItems refills allReports, the list the adapter draws.
 * Choosing a row starts ReportDetailsActivity with the report id and finishes this screen.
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
import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.client.presenter.DeviceFilterPresenter;
import com.galmerio.kfs.client.ui.adapter.ReportAdapter;
import com.galmerio.kfs.client.view.ItemListView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchReportActivity extends PermissionActivity implements AdapterView.OnItemClickListener, ItemListView {

    private SearchViewActionBar searchBar;
    private ListView reportList;
    /**
     * The adapter's backing list; showItems swaps its contents in place so the adapter keeps the
     * same reference.
     */
    private List<ReportItem> allReports;
    /**
     * Full report set filled once in onCreate and passed whole to every query, so each search
     * starts from all reports.
     */
    private List<ReportItem> searchableReports;
    private ReportAdapter adapter;
    private TextView resultsText;
    private ImageView searchIcon;
    private DeviceFilterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(
                this, R.layout.client_layout_report_search
        );

        // Without permissions nothing past the layout is set up and all fields stay null.
        if (hasRequiredPermissions()) {
            setupToolbar();
            initViews();
            // The local variable named devices holds the ReportItem list; a null result leaves
            // searchableReports empty.
            List<ReportItem> devices = ReportHelper.getInstance().loadNotificationList(this);
            if (devices != null) {
                searchableReports.addAll(devices);
            }
        }
    }

    public void setupToolbar() {
        new ToolbarHelper(this).setupToolbar();
        // getSupportActionBar is null-checked; searchBar is created either way, so the search view
        // can still be wired.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        searchBar = new SearchViewActionBar(this);
    }

    /**
     * Opens in the idle state with only the search icon visible. It creates searchableReports, so
     * onCreate must call it before adding the loaded reports.
     */
    public void initViews(){
        reportList = (ListView) findViewById(R.id.lv_search_report);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        presenter = new DeviceFilterPresenter(this, this);
        resultsText.setVisibility(View.GONE);
        reportList.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        allReports = new ArrayList<>();
        searchableReports = new ArrayList<>();
        adapter = new ReportAdapter(this, allReports);
        reportList.setAdapter(adapter);
        reportList.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the screen but still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        // Search wiring is skipped when setupToolbar did not run.
        if (searchBar != null) {
            setupSearchView(menu, searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void setupSearchView(final Menu menu, final MenuItem menuItem) {
        searchBar.setSearchViewActionBar(menuItem);

        // The search field opens expanded while still able to collapse to an icon.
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

        // Only the a callback filters, always against the full searchableReports; b returns false
        // without filtering.
        searchBar.getSearchView().setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        presenter.filterDevices(query, searchableReports);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    @Override
    public void showItems(List<ReportItem> list) {
        // Sets report-specific texts on the shared empty view and attaches it, so an empty result
        // shows that view instead of a blank list.
        View emptyView = findViewById(R.id.id_search_empty);
        ((TextView) emptyView.findViewById(R.id.tv_no_report_list_found))
                .setText(getString(R.string.EMPTY_REPORT_SEARCH_TITLE));
        ((TextView) emptyView.findViewById(R.id.tv_report_list_desc))
                .setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        reportList.setEmptyView(emptyView);
        // Moves from the idle icon to showing the results.
        reportList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        // Clearing first makes new results replace old ones instead of adding to them.
        allReports.clear();
        allReports.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The report is fetched through the adapter by the row position, so it refers to the
        // filtered row shown, not an entry of searchableReports.
        ReportItem report = adapter.getReport(position);
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("KEY_REPORT_ID", report.getReportId());
        startActivity(intent);
        // Finishing after the launch keeps this search screen off the back stack.
        finish();
    }
}
