/*
 * Lets the user search a group tree loaded when the screen opens and step into a chosen group. If
 * permissions are granted, onCreate loads the groups keyed by name from GroupPrefs and builds
 * searchableGroups from them. GroupSearchPresenter controls the menu: onCreateOptionsMenu hands it
 * the search item, onMenuItemPrepared configures the search view, and queries are filtered against
 * searchableGroups. The presenter can also start screens through openIntent. showItems refills
 * allGroups for the adapter, and GroupPrefs.setSettingEnabled is set to true on a row choice and
 * to false whenever the screen closes.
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
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.presenter.GroupSearchPresenter;
import com.galmerio.kfs.client.ui.adapter.GroupListAdapter;
import com.galmerio.kfs.client.view.MenuHostView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SearchGroupActivity extends PermissionActivity implements
        AdapterView.OnItemClickListener, MenuHostView {

    private SearchViewActionBar searchBar;
    private ListView groupList;
    private GroupListAdapter adapter;
    private GroupSearchPresenter presenter;
    private ToolbarHelper toolbarHelper;
    /**
     * Unlike the sibling search screens, this list is built in onCreate from groupsByName rather
     * than in initViews.
     */
    private List<GroupNode> searchableGroups;
    private List<GroupNode> allGroups;
    private TextView resultsText;
    private ImageView searchIcon;
    /**
     * Groups keyed by name; being a TreeMap, its values and so searchableGroups come out in
     * ascending key order.
     */
    private TreeMap<String,GroupNode> groupsByName;

    public void setupToolbar(){
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchBar = new SearchViewActionBar(this);
    }

    /**
     * Shows only the search icon at first; searchableGroups is not created here.
     */
    public void initViews() {
        groupList = (ListView) findViewById(R.id.id_lv_search_group);
        groupList.setOnItemClickListener(this);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        resultsText.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        presenter = new GroupSearchPresenter(this, this);
        allGroups = new ArrayList<>();
        adapter = new GroupListAdapter(this, allGroups);
        groupList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_group_search);
        if (hasRequiredPermissions()) {
            setupToolbar();
            initViews();
            // loadGroupTree's result is used without a null check, so the map of groups is
            // expected to be present whenever permissions were granted.
            groupsByName = 
                GroupPrefs.getInstance().loadGroupTree(this).getNodes();
            searchableGroups = new ArrayList<>(groupsByName.values());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);
        MenuItem searchMenuItem =  menu.findItem(R.id.search);
        // The search item and searchBar go to the presenter; the search view itself is set up in
        // onMenuItemPrepared.
        if (presenter != null) {
            presenter.handleSearchMenu(searchBar, menu, searchMenuItem);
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
    public void onMenuItemPrepared(final Menu menu, final MenuItem menuItem) {

        searchBar.setSearchViewActionBar(menuItem);

        searchBar.getSearchView().setIconified(false);
        searchBar.getSearchView().setIconifiedByDefault(true);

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

        searchBar.getSearchView().setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        presenter.filterGroups(query, searchableGroups);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
    }

    @Override
    public void showItems(List<GroupNode> nodes) {
        View emptyView = findViewById(R.id.id_search_empty);
        ((TextView) emptyView.findViewById(R.id.tv_no_group_list_found))
                .setText(getString(R.string.EMPTY_GROUP_SEARCH_TITLE));
        ((TextView) emptyView.findViewById(R.id.tv_group_list_desc))
                .setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        groupList.setEmptyView(emptyView);
        groupList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.GONE);
        allGroups.clear();
        allGroups.addAll(nodes);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Every exit (the up button and the back key) clears the GroupPrefs setting before finishing.
     */
    public void closeScreen() {
        GroupPrefs.setSettingEnabled(this,false);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is taken from allGroups, the list shown in the adapter, so it matches the row
        // the user touched; the setting is then enabled, in that order, after the sub-group is
        // opened.
        this.presenter.openSubGroup(allGroups.get(position));
        GroupPrefs.setSettingEnabled(this,true);
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

}
