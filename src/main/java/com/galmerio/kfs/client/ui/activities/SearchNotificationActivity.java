/*
 * Lets the user search notifications loaded once when the screen opens and open one notification's
 * details. If permissions are granted, onCreate sets up the toolbar and views, then fills
 * searchableNotifications from NotificationHelper. Each query from the search view goes to
 * EntryFilterPresenter with that full list. Results arrive through showReports, the ReportListView
 * method, which refills allNotifications for the adapter. Choosing a row starts
 * NotificationDetailsActivity and finishes this screen.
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
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.client.presenter.EntryFilterPresenter;
import com.galmerio.kfs.client.ui.adapter.NotificationListAdapter;
import com.galmerio.kfs.client.view.ReportListView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchNotificationActivity extends PermissionActivity implements AdapterView.OnItemClickListener, ReportListView {

    private SearchViewActionBar searchBar;
    private ListView notificationList;
    private TextView resultsText;
    private ImageView searchIcon;
    /**
     * Complete notification set filled once in onCreate and passed whole to every query.
     */
    private List<NotificationItem> searchableNotifications;
    /**
     * The adapter's list; showReports replaces its contents in place and onItemClick reads rows
     * from it by position.
     */
    private List<NotificationItem> allNotifications;
    private NotificationListAdapter adapter;
    private EntryFilterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPermissionHelperWithLayout(
                this, R.layout.client_layout_notification_search
        );

        // When permissions are missing, every field stays null and searchBar is never created.
        if (hasRequiredPermissions()) {
            setupToolbar();
            initViews();
            List<NotificationItem> notifications = NotificationHelper.getInstance().loadNotifications(this);
            // A null from loadNotifications leaves the searchable list empty.
            if (notifications != null) {
                searchableNotifications.addAll(notifications);
            }
        }
    }

    public void setupToolbar() {
        new ToolbarHelper(this).setupToolbar();
        // getSupportActionBar is null-checked before use; searchBar is created regardless.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        searchBar = new SearchViewActionBar(this);
    }

    /**
     * Shows only the search icon until the first results come in. It creates
     * searchableNotifications, so onCreate must call it before adding the loaded items.
     */
    public void initViews(){
        notificationList = (ListView) findViewById(R.id.lv_search_notification);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        resultsText.setVisibility(View.GONE);
        notificationList.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        allNotifications = new ArrayList<>();
        searchableNotifications = new ArrayList<>();
        adapter = new NotificationListAdapter(this, allNotifications);
        // Unlike the other search screens, the presenter is built with the activity alone.
        presenter = new EntryFilterPresenter(this);
        notificationList.setAdapter(adapter);
        notificationList.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        // A null searchBar means setup was skipped, so the menu appears without a configured
        // search view.
        if (searchBar != null) {
            setupSearchView(menu, searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the screen, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setupSearchView(final Menu menu, final MenuItem menuItem) {
        searchBar.setSearchViewActionBar(menuItem);

        // The search field opens expanded but can still collapse back to an icon.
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

        // Filtering runs only in the a callback, always against the full searchableNotifications;
        // b returns false and does nothing.
        searchBar.getSearchView().setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        presenter.filterEntries(query, searchableNotifications);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    @Override
    public void showReports(List<NotificationItem> notifications) {
        // Sets notification-specific empty texts on the shared empty view and attaches it, so an
        // empty result shows that view.
        View emptyView = findViewById(R.id.id_search_empty);
        ((TextView) emptyView.findViewById(R.id.tv_no_notification_list_found))
                .setText(getString(R.string.EMPTY_NOTIFICATION_SEARCH_TITLE));
        ((TextView) emptyView.findViewById(R.id.tv_notification_list_desc))
                .setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        notificationList.setEmptyView(emptyView);
        notificationList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        // setClickDisabled(true) is applied to the adapter on every result display, before the
        // list contents change.
        adapter.setClickDisabled(true);
        // Clear then addAll replaces the old results, and notifyDataSetChanged redraws from the
        // same list object.
        allNotifications.clear();
        allNotifications.addAll(notifications);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read from allNotifications, which holds exactly what the adapter shows, so
        // position matches the touched row.
        Intent notificationIntent =
            new Intent(this, NotificationDetailsActivity.class);
        notificationIntent.putExtra("KEY_ID", allNotifications.get(position).getNotificationId());
        notificationIntent.putExtra("KEY_NAME", allNotifications.get(position).getNotificationSubject());
        startActivity(notificationIntent);
        // Finishing removes the search screen from the back stack after the details screen starts.
        finish();
    }
}
