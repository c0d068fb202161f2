/*
 * Lists the session groups passed in through the arguments, with a GroupListPresenter loading them
 * and calling back through RefreshableListView. newInstance serializes the groups into one string
 * argument, and the presenter is given those arguments to load from. showEntries refills the
 * adapter's list in place, and the view must be set up before the presenter is created so the
 * adapter exists when entries arrive.
 */
package com.galmerio.kfs.client.ui.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.SessionData;
import com.galmerio.kfs.client.presenter.GroupListPresenter;
import com.galmerio.kfs.client.ui.adapter.SourceGroupAdapter;
import com.galmerio.kfs.client.view.RefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class SourceGroupListFragment extends BaseFragment implements RefreshableListView {

    private ListView listView;
    private List<SessionData> groups;
    private SourceGroupAdapter adapter;
    private View emptyView;
    private GroupListPresenter presenter;

    public SourceGroupListFragment() {
    }

    public static SourceGroupListFragment newInstance(List<SessionData> groups) {
        SourceGroupListFragment fragment = new SourceGroupListFragment();
        Bundle args = new Bundle();
        // The groups travel as a single string under KEY_LIST_GROUPS, built by ReportHelper.
        args.putString("KEY_LIST_GROUPS", ReportHelper.getInstance().serializeReportTargets(groups));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_layout_source_group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Created after initViews so groups and the adapter exist before loading starts.
        presenter = new GroupListPresenter(this);
        presenter.loadGroups(getArguments());
    }

    public void initViews(View v) {
        emptyView = v.findViewById(R.id.empty_source_group_list_view);
        listView = (ListView) v.findViewById(R.id.lv_source_group_list);
        groups = new ArrayList<>();
        adapter = new SourceGroupAdapter(getContext(), groups);
        listView.setAdapter(adapter);
    }

    @Override
    public void showEntries(List<SessionData> entries) {
        groups.clear();
        groups.addAll(entries);
        // The empty view is attached only once results arrive, so the empty message cannot show
        // before loading finishes.
        listView.setEmptyView(emptyView);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Hides the list while a refresh runs.
        listView.setVisibility(View.GONE);
    }
}
