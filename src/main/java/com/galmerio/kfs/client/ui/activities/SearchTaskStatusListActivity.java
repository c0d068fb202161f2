/*
 * A search screen for task status entries. onCreate loads all tasks once through TaskDisplayHelper
 * into allTasks. Each query from the toolbar search view is sent, together with that full list, to
 * a GroupTreeFilterPresenter built with this activity as its HistoryListView. showHistory, the
 * HistoryListView callback, replaces the contents of the list behind the adapter. Tapping a result
 * opens TaskDetailsActivity for that task and closes the search.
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
import com.galmerio.kfs.client.display.TaskDisplayHelper;
import com.galmerio.kfs.client.model.TaskSummary;
import com.galmerio.kfs.client.presenter.GroupTreeFilterPresenter;
import com.galmerio.kfs.client.ui.adapter.TaskStatusAdapter;
import com.galmerio.kfs.client.view.HistoryListView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;

import java.util.ArrayList;
import java.util.List;

public class SearchTaskStatusListActivity extends PermissionActivity implements AdapterView.OnItemClickListener, HistoryListView {
    /**
     * Null when onCreate skipped setup for missing permissions; onCreateOptionsMenu tests it
     * before wiring the search view.
     */
    private SearchViewActionBar searchActionBar;
    private ListView resultList;
    private TextView resultsText;
    private ImageView iconView;
    /**
     * The list handed to TaskStatusAdapter. onItemClick indexes it by position, so it must stay in
     * the same order the adapter shows.
     */
    private List<TaskSummary> tasks;
    /**
     * The complete task list loaded in onCreate, used as the source for every query.
     */
    private List<TaskSummary> allTasks;
    private TaskStatusAdapter adapter;
    private GroupTreeFilterPresenter searchPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_task_status_search);
        if(hasRequiredPermissions()){
            initActionBar();
            initViews();

            // Has to come after initViews, since allTasks does not exist before that. A null
            // result leaves allTasks empty.
            List<TaskSummary> temp = TaskDisplayHelper.getInstance().loadTasks(this);
            if (temp != null) {
                allTasks.addAll(temp);
            }
        }
    }

    public void initActionBar(){
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setupToolbar();
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchActionBar = new SearchViewActionBar(this);
    }

    public void initViews() {
        resultList = (ListView) findViewById(R.id.lv_search_task_status);
        resultsText = (TextView) findViewById(R.id.tv_search_results);
        iconView = (ImageView)findViewById(R.id.iv_search_icon);

        // Initially only the search icon is visible. The first showHistory call hides it and shows
        // the list and header.
        resultsText.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);

        tasks = new ArrayList<>();
        allTasks = new ArrayList<>();
        adapter = new TaskStatusAdapter(this, tasks);
        searchPresenter = new GroupTreeFilterPresenter(this);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.client_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.search);

        // searchActionBar is only null when permissions were missing. The menu is then still
        // inflated, but no listeners are attached.
        if (searchActionBar != null) {
            setupSearchView(menu, searchItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes the activity, and the superclass result is returned either way.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupSearchView(final Menu menu, final MenuItem searchItem) {
        searchActionBar.setSearchViewActionBar(searchItem);
        // The search view is opened at once rather than shown as a collapsed icon.
        searchActionBar.getSearchView().setIconified(false);
        searchActionBar.getSearchView().setIconifiedByDefault(true);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Callback a hides the other menu items and calls setmSearchViewVisibility(false).
                // Both expand-listener callbacks return true.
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
                // Every query filters the full allTasks list, so narrowing or widening a query
                // both start from all tasks. b returns false and does not filter.
                searchPresenter.filterGroupTree(query, allTasks);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    @Override
    public void showHistory(List<TaskSummary> items) {
        // The empty-state texts are set again on each call before the view is attached. An empty
        // result then shows the tasks-not-found message.
        View emptyView = findViewById(R.id.id_search_empty);
        TextView tvEmptyTextTop = (TextView) emptyView.findViewById(R.id.tv_no_task_list_found);
        tvEmptyTextTop.setText(getString(R.string.TASKS_NOT_FOUND));
        TextView tvEmptyTextBottom = (TextView) emptyView.findViewById(R.id.tv_task_list_desc);
        tvEmptyTextBottom.setText(getString(R.string.EMPTY_SEARCH_DESCRIPTION));
        resultList.setEmptyView(emptyView);
        resultList.setVisibility(View.VISIBLE);
        resultsText.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        // Contents are swapped in place because the adapter keeps a reference to this list; a new
        // list would not be displayed.
        tasks.clear();
        tasks.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes tasks, the list the adapter displays, and that entry's task id travels
        // under KEY_TASK_ID.
        Intent taskDetails = new Intent(this, TaskDetailsActivity.class);
        taskDetails.putExtra("KEY_TASK_ID", tasks.get(position).getTaskId());
        startActivity(taskDetails);
        // Finishing removes the search screen, so leaving the details screen does not return to
        // it.
        finish();
    }
}
