/*
 * A search screen for saved snapshots. onCreate loads the full list once through SnapshotHelper
 * into allSnapshots. Each query from the toolbar search view is handed, with that full list, to an
 * ItemFilterPresenter that was built with this activity as its BookmarkListView. showBookmarks,
 * the BookmarkListView callback, copies whatever list it receives into the list the read-only
 * adapter displays. Until that first happens, only the search icon is visible.
 */
package com.galmerio.kfs.client.ui.activities;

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
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.client.presenter.ItemFilterPresenter;
import com.galmerio.kfs.client.ui.adapter.SnapshotAdapter;
import com.galmerio.kfs.client.view.BookmarkListView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchSnapshotActivity extends PermissionActivity implements AdapterView.OnItemClickListener,BookmarkListView {

    /**
     * Created in initActionBar. It stays null when the required permissions are missing, which
     * onCreateOptionsMenu checks before wiring the search view.
     */
    private SearchViewActionBar searchActionBar;
    private ListView resultList;
    private TextView resultsText;
    /**
     * The adapter was built with this exact list, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<SnapshotInfo> snapshots;
    /**
     * The unfiltered snapshots, filled once in onCreate. Every query is filtered against this full
     * list, not against the previous results.
     */
    private List<SnapshotInfo> allSnapshots;
    private SnapshotAdapter adapter;
    private ImageView iconView;
    private ItemFilterPresenter searchPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_snapshot_search);
        // Without the permissions nothing below runs, so every view and list field stays null.
        if(hasRequiredPermissions()){
            initActionBar();
            initViews();

            // Must run after initViews, because that is where allSnapshots is created. A null
            // result simply leaves the full list empty.
            List<SnapshotInfo> temp = SnapshotHelper.getInstance().loadSnapshotList(this);
            if (temp != null) {
                allSnapshots.addAll(temp);
            }
        }
    }

    public void initActionBar() {
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setupToolbar();
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchActionBar = new SearchViewActionBar(this);
    }

    public void initViews() {
        resultList = (ListView) findViewById(R.id.lv_search_snapshot);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        iconView = (ImageView) findViewById(R.id.iv_search_icon);
        searchPresenter = new ItemFilterPresenter(this, this);

        // Starting state shows only the search icon. showBookmarks later swaps in the result list
        // and its header text.
        resultsText.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);

        snapshots = new ArrayList<>();
        allSnapshots = new ArrayList<>();
        adapter = new SnapshotAdapter(this, snapshots);
        adapter.setReadOnly(true);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes the search screen, and the superclass result is still returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);

        // When permissions were missing, searchActionBar is null. The menu is then inflated but
        // the search view is left unwired.
        if (searchActionBar != null) {
            setupSearchView(menu, searchItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void showBookmarks(List<SnapshotInfo> items) {
        // The empty view's two texts are set and attached on every call. A query with no matches
        // then shows the not-found message instead of a blank list.
        View emptyView = findViewById(R.id.id_search_empty);
        TextView tvEmptyTextTop = (TextView) emptyView.findViewById(R.id.tv_no_snapshot_list_found);
        tvEmptyTextTop.setText(getString(R.string.NO_SNAPSHOT_FOUND));
        TextView tvEmptyTextBottom = (TextView) emptyView.findViewById(R.id.tv_snapshot_list_desc);
        tvEmptyTextBottom.setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        resultList.setEmptyView(emptyView);
        resultList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        // The list is refilled in place rather than replaced, because the adapter holds this list
        // object and notifyDataSetChanged only redraws from it.
        snapshots.clear();
        snapshots.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void setupSearchView(final Menu menu, final MenuItem searchItem) {
        searchActionBar.setSearchViewActionBar(searchItem);
        // The search field opens straight away instead of waiting for the icon to be tapped.
        searchActionBar.getSearchView().setIconified(false);
        searchActionBar.getSearchView().setIconifiedByDefault(true);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Callback a hides the other menu items through the helper and calls
                // setmSearchViewVisibility(false). Both callbacks return true.
                searchActionBar.hideOverflow(menu, searchItem);
                searchActionBar.setmSearchViewVisibility(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });

        searchActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query and the full snapshot list go to the presenter, and true is returned.
                // Callback b returns false, so only a leads to filtering.
                searchPresenter.filterItems(query, allSnapshots);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
}
