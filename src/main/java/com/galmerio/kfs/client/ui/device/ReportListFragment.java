/*
 * Lists reports in a swipe-to-refresh list that ReportListPresenter fills through the
 * PagedListView callbacks. Each full load fills both reports, which the adapter shows, and
 * allReports, the unfiltered base used for filtering and for the search cache. appendItems
 * replaces only the shown list. Source and priority choices come back from FilterReportsActivity
 * through onActivityResult and are kept, so a pull-to-refresh can apply them again. Tapping a row
 * opens that report's details by id.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.ReportItem;
import com.galmerio.kfs.client.presenter.ReportListPresenter;
import com.galmerio.kfs.client.ui.activities.FilterReportsActivity;
import com.galmerio.kfs.client.ui.activities.ReportDetailsActivity;
import com.galmerio.kfs.client.ui.activities.SearchReportActivity;
import com.galmerio.kfs.client.ui.adapter.ReportAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.PagedListView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class for Reports List
 */
public class ReportListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        PagedListView {

    private ListView listView;
    private Toolbar toolbar;
    private View emptyView;
    private ReportAdapter adapter;
    private ReportListPresenter presenter;
    private SwipeRefreshLayoutManager swipeRefreshManager;
    /**
     * Adapter's backing list; it is cleared and refilled in place, so the adapter keeps the same
     * object.
     */
    private List<ReportItem> reports;
    private PermissionActivity activity;
    /**
     * Last full load; filters start from it, not from the possibly filtered reports list.
     */
    private List<ReportItem> allReports;
    /**
     * For both source and priority, -1 means no filter.
     */
    private int sourceFilter;
    private int priorityFilter;
    /**
     * Recomputed only on pull-to-refresh; it decides whether showItems shows the data directly or
     * passes it through filterReports.
     */
    private boolean isFiltered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarNavigator actionBarNavigator = new ActionBarNavigator((PermissionActivity) getActivity());
        actionBarNavigator.selectItem(5);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Reuses the notification list menu, so filter and search arrive with the menu_notif_* ids
        // that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.client_menu_notification_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_layout_report_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // activity is set before setupViews because the presenter and the progress dialog use it.
        activity = (PermissionActivity) getActivity();

        setupViews(view);
    }

    @Override
    public void showItems(List<ReportItem> items) {
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        reports.clear();
        reports.addAll(items);
        allReports.clear();
        allReports.addAll(items);
        // When a filter is saved, the raw load is not shown; it goes to the presenter for
        // filtering, and the adapter is not notified here.
        if (isFiltered) {
            presenter.filterReports(allReports, sourceFilter,
                    priorityFilter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void appendItems(List<ReportItem> items) {
        // Only the shown list is replaced; allReports is untouched, so the next filter starts from
        // the full set.
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
        reports.clear();
        reports.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideList() {
        listView.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String subtype) {
        toolbar.setTitle(subtype);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void onRefresh() {
        // Here onRefresh only dismisses the progress dialog that showLoading opened.
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showSubtitle(String errMessage) {
        SnackBar.createSnackBar(activity, errMessage,
                getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, ContextCompat.getColor(activity,
                        R.color.app_accent_color), -2).show();
    }

    @Override
    public void onClose() {
        Intent intent = new Intent(getActivity(), SearchReportActivity.class);
        startActivity(intent);
    }

    public void setupViews(View view) {
        emptyView = view.findViewById(R.id.empty_report_list_view);
        listView = (ListView) view.findViewById(R.id.lv_report_list);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_report_group_name);
        reports = new ArrayList<>();
        allReports = new ArrayList<>();
        adapter = new ReportAdapter(getContext(), reports);

        // Filters start unset, so the first load is shown unfiltered.
        priorityFilter = -1;
        sourceFilter = -1;
        isFiltered = false;
        // The presenter receives this fragment in two of its view roles. The lists and the adapter
        // already exist when the first load is requested.
        presenter = new ReportListPresenter(activity, this, this);
        presenter.loadReportList();
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshManager = new SwipeRefreshLayoutManager(getActivity(), mSwipeRefreshLayout);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the saved values decide: with both still at -1 the result is false, while a
                // filter result that set source to 0 gives true.
                isFiltered = priorityFilter != -1 || sourceFilter != -1;
                // The swipe spinner is stopped right away, not after the reload finishes.
                swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                presenter.loadReportList();
            }
        });
        swipeRefreshManager.getmSwipeRefreshLayout().setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // While the empty view is visible this returns false, so a pull always refreshes.
                // Otherwise, a list not scrolled fully to its top counts as scrolled and blocks the
                // refresh.
                boolean childScrollUp = false;
                View emptyView = parent.findViewById(R.id.empty_report_list_view);
                if (emptyView.getVisibility() != View.VISIBLE) {
                    childScrollUp = listView.canScrollVertically(-1);
                }
                return childScrollUp;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is resolved through the adapter, whose list may be filtered.
        ReportItem reportItem = adapter.getReport(position);
        Intent intent = new Intent(getActivity(), ReportDetailsActivity.class);
        intent.putExtra("KEY_REPORT_ID", reportItem.getReportId());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notif_filter:
                Intent intent = new Intent(getActivity(), FilterReportsActivity.class);
                startActivityForResult(intent, 0);
                break;

            case R.id.menu_notif_search:
                // Search caches the full, unfiltered set in the presenter.
                presenter.cacheReportList(allReports);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intentFilters) {
        // Only request 0 with result code 1 updates the filters. A missing extra reads as 0, which
        // counts as active on the next refresh because it differs from -1.
        if (requestCode == 0 && resultCode == 1) {
            if (intentFilters != null) {
                sourceFilter = intentFilters.getIntExtra("KEY_FILTER_SOURCE", 0);
                priorityFilter = intentFilters.getIntExtra("KEY_FILTER_PRIORITY", 0);
                presenter.filterReports(allReports, sourceFilter,
                        priorityFilter);
            }
        }
    }
}
