/*
 * Lists task statuses for a group or device, loaded by TaskListPresenter, which reports back
 * through setEntries, addEntries, hideTaskList, onRefresh and showTitle. Two lists are kept:
 * taskStatuses backs the adapter, and filteredStatuses is a copy handed to the presenter for
 * filtering and search. Filter choices come back from FilterTaskStatusListActivity as int codes,
 * where -1 means that filter is unset. A pull-to-refresh reloads the list and reapplies any stored
 * filters.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.TaskSummary;
import com.galmerio.kfs.client.presenter.TaskListPresenter;
import com.galmerio.kfs.client.ui.activities.FilterTaskStatusListActivity;
import com.galmerio.kfs.client.ui.activities.TaskDetailsActivity;
import com.galmerio.kfs.client.ui.adapter.TaskStatusAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.EntryPageView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class TaskListHost extends BaseFragment
        implements AdapterView.OnItemClickListener, EntryPageView {

    private TaskListPresenter presenter;
    private PermissionActivity activity;
    private TaskStatusAdapter adapter;
    /**
     * Same instance the adapter was built with, so it is refilled in place.
     */
    private List<TaskSummary> taskStatuses;
    /**
     * Rebuilt from taskStatuses on each setEntries; filtering and search work on this copy.
     */
    private List<TaskSummary> filteredStatuses;
    private ListView listView;
    private SwipeRefreshLayoutManager swipeRefresh;
    private TextView groupNameView;
    private View emptyView;
    private int operationFilter;
    private int statusFilter;
    private FabAnimator fab;
    /**
     * Decides whether setEntries applies the stored filters; it is recomputed only in the refresh
     * listener.
     */
    private boolean filterActive;

    public static TaskListHost newInstance(Bundle bundle) {
        TaskListHost fragment = new TaskListHost();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.galmerio.kfs.R.layout.fragment_task_status_list, container, false);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(com.galmerio.kfs.R.menu.client_menu_task_status_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.galmerio.kfs.R.id.menu_task_status_filter:
                // Request code 100 is the one onActivityResult checks before reading filter codes.
                startActivityForResult(new Intent(activity, FilterTaskStatusListActivity.class),
                        100);
                break;
            case com.galmerio.kfs.R.id.menu_search:
                presenter.openTaskList(filteredStatuses);
                break;
            default:
                break;
        }

        // Always returns the superclass result, even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (PermissionActivity) getActivity();
        // Must run before loading, because the presenter's callbacks use listView, emptyView and
        // groupNameView from initViews.
        initViews(view);
        ActionBarNavigator actionBarNavigator = new ActionBarNavigator(activity);
        actionBarNavigator.selectItem(3);
        // setup fab
        fab = new FabAnimator(activity);
        fab.initFab();
        fab.toggleFab(View.GONE);

        presenter = new TaskListPresenter(activity, this, this);
        // Lists and adapter are created before loadTaskList so setEntries has a list to fill and
        // an adapter to notify.
        taskStatuses = new ArrayList<>();
        filteredStatuses = new ArrayList<>();
        adapter = new TaskStatusAdapter(activity, taskStatuses);
        listView.setAdapter(adapter);

        // Every new view starts with both filters unset, so the first load shows the list
        // unfiltered.
        operationFilter = -1;
        statusFilter = -1;
        filterActive = false;
        presenter.loadTaskList();

        SwipeRefreshLayout layout = (SwipeRefreshLayout) view.findViewById(com.galmerio.kfs.R.id.swipe_refresh);
        swipeRefresh = new SwipeRefreshLayoutManager(activity, layout);

        swipeRefresh.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Recomputed from the stored codes so the reload below reapplies the filters in
                // setEntries; example: operation 2 and status -1 gives true.
                filterActive = operationFilter != -1 || statusFilter != -1;
                // The swipe spinner stops at once; only the presenter's own progress reporting
                // shows the reload.
                swipeRefresh.getmSwipeRefreshLayout().setRefreshing(false);
                presenter.loadTaskList();
            }
        });

        // Returning false while the empty view is visible lets the pull gesture start even with no
        // rows; otherwise pulling is blocked until the list is scrolled fully to its top.
        swipeRefresh.getmSwipeRefreshLayout().setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                View empty = parent.findViewById(com.galmerio.kfs.R.id.empty_task_list_view);
                if (empty.getVisibility() == View.VISIBLE) {
                    return false;
                }
                return listView.canScrollVertically(-1);
            }
        });
    }

    /**
     * Picks the empty-list wording for a group or for a single device, following the presenter's
     * flag.
     */
    public void updateEmptyText(boolean isGroup) {
        TextView tv = (TextView) emptyView.findViewById(com.galmerio.kfs.R.id.tv_task_list_desc);
        if (isGroup) {
            tv.setText(activity.getString(com.galmerio.kfs.R.string.EMPTY_TASK_LIST_GROUP));
        } else {
            tv.setText(activity.getString(com.galmerio.kfs.R.string.EMPTY_TASK_LIST_DEVICE));
        }
    }

    @Override
    public void setEntries(List<TaskSummary> items, boolean isGroup) {
        listView.setVisibility(View.VISIBLE);
        updateEmptyText(isGroup);
        listView.setEmptyView(emptyView);
        taskStatuses.clear();
        // Keeps at most 100 entries; example: 250 items leave the first 100, while 40 items are
        // all kept.
        if (items.size() > 100) {
            taskStatuses.addAll(items.subList(0, 100));
        } else {
            taskStatuses.addAll(items);
        }
        filteredStatuses.clear();
        filteredStatuses.addAll(taskStatuses);
        // When filters apply, the presenter gets the copy and the adapter is not notified here;
        // otherwise the adapter shows the new contents directly.
        if (filterActive) {
            presenter.filterTasks(operationFilter, statusFilter, filteredStatuses);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideTaskList() {
        listView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void onRefresh() {
        // Closes the dialog opened by showProgress.
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showMessage(String message) {
        // The OK action's listener has an empty body.
        SnackBar.createSnackBar(activity, message, getString(com.galmerio.kfs.R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, android.support.v4.content.ContextCompat.getColor(activity, com.galmerio.kfs.R.color.app_accent_color), -2).show();
    }

    @Override
    public void showTitle(String title) {
        groupNameView.setText(title);
        groupNameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void addEntries(List<TaskSummary> items, boolean isGroup) {
        listView.setVisibility(View.VISIBLE);
        updateEmptyText(isGroup);
        listView.setEmptyView(emptyView);
        taskStatuses.clear();
        taskStatuses.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // Reads the task through the adapter so the row clicked matches what it displays.
        TaskSummary task = adapter.getTaskStatus(position);
        Intent details = new Intent(getActivity(), TaskDetailsActivity.class);
        details.putExtra("KEY_TASK_ID", task.getTaskId());
        startActivity(details);
    }

    public void initViews(View view) {
        groupNameView = (TextView) view.findViewById(com.galmerio.kfs.R.id.tv_group_name);
        listView = (ListView) view.findViewById(com.galmerio.kfs.R.id.task_status_list);
        listView.setOnItemClickListener(this);
        emptyView = view.findViewById(com.galmerio.kfs.R.id.empty_task_list_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 with result 200 and extras present is handled; a missing key reads as
        // -1, leaving that filter unset.
        if (requestCode == 100
                && resultCode == 200) {
            if (data.getExtras() != null) {
                operationFilter = data.getIntExtra("KEY_FILTER_OPERATION_TYPE", -1);
                statusFilter = data.getIntExtra("KEY_FILTER_TASK_STATUS_TYPE", -1);
                // Filters the copy in filteredStatuses, the same list the search action hands to
                // the presenter.
                presenter.filterTasks(operationFilter, statusFilter, filteredStatuses);
            }
        }
    }
}
