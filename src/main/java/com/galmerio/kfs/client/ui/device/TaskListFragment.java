/*
 * Shows a fixed menu of task types taken from a string array resource, with an icon for the
 * snapshot and firmware upgrade entries. Choosing the snapshot entry opens SnapshotActivity with
 * this fragment's arguments passed as extras; the firmware upgrade entry does nothing. The
 * arguments also supply the name shown in the header, and the fragment hides the floating button
 * and clears the options menu.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.LabelCount;
import com.galmerio.kfs.client.ui.activities.SnapshotActivity;
import com.galmerio.kfs.client.ui.adapter.TaskListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Held only for its toolbar setup.
     */
    private ToolbarHelper presenter;
    private List<LabelCount> tasks;
    private PermissionActivity activity;
    /**
     * Captured in onViewCreated before initViews, which reads it for the header and later forwards
     * it in onItemClick.
     */
    private Bundle arguments;
    private FabAnimator fab;


    /**
     * The bundle is expected to carry KEY_NAME for the header and whatever SnapshotActivity needs.
     */
    public static TaskListFragment newInstance(Bundle bundle) {
        TaskListFragment fragment = new TaskListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.galmerio.kfs.R.layout.client_task_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        arguments = getArguments();
        initViews(view);
    }

    public void initViews(View view) {
        activity = (PermissionActivity) getActivity();
        setupActionBar();
        ListView theList = (ListView) view.findViewById(com.galmerio.kfs.R.id.listview);
        theList.setOnItemClickListener(this);
        // Refilled on every view creation so positions in onItemClick line up with the adapter's
        // rows.
        tasks = new ArrayList<>();

        List<LabelCount> taskvalues2 = buildTaskList();
        tasks.addAll(taskvalues2);
        TaskListAdapter adapter = new TaskListAdapter(getContext(), tasks);
        theList.setAdapter(adapter);
        // With no arguments the header text keeps its layout default.
        if (arguments != null) {
            ((TextView) view.findViewById(com.galmerio.kfs.R.id.tv_device_serial)).setText(arguments.getString
                    ("KEY_NAME"));
        }

        fab = new FabAnimator(activity);
        fab.initFab();
        // GONE rather than INVISIBLE, so the button takes no space on this screen.
        fab.toggleFab(View.GONE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super removes anything added there as well, leaving this screen with no
        // option items.
        menu.clear();
    }

    public void setupActionBar() {
        presenter = new ToolbarHelper(activity);
        presenter.setupToolbar();
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getString(com.galmerio.kfs.R.string.TASKS_TITLE));
    }

    /**
     * Entries are matched by comparing their text with localized strings, so the array and the two
     * string resources must hold identical text; example: an entry equal to
     * TASK_OPERATION_TYPE_SNAPSHOTS gets the snapshot drawable id stored in its count field, while
     * any unmatched entry keeps the default count.
     */
    private List<LabelCount> buildTaskList() {
        List<LabelCount> items = new ArrayList<>();
        String[] taskArray = getResources().getStringArray(com.galmerio.kfs.R.array.task_list_fragment);
        for (String item : taskArray) {
            LabelCount labelCount = new LabelCount();
            labelCount.setLabel(item);
            if (item.equals(getString(com.galmerio.kfs.R.string.TASK_OPERATION_TYPE_SNAPSHOTS))) {
                labelCount.setCount(com.galmerio.kfs.R.drawable.ic_snapshot_text_24dp);
            } else if (item.equals(getString(com.galmerio.kfs.R.string.TASK_OPERATION_TYPE_FW_UPGRADE))) {
                labelCount.setCount(com.galmerio.kfs.R.drawable.ic_task_firmware_upgrade_white_24dp);
            }
            items.add(labelCount);
        }
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes tasks directly because the adapter was built from that same list.
        LabelCount selectedItem = tasks.get(position);

        if (selectedItem.getLabel().equals(getString(com.galmerio.kfs.R.string.TASK_OPERATION_TYPE_SNAPSHOTS))) {
            Intent intent = new Intent(activity, SnapshotActivity.class);
            intent.putExtras(arguments);
            startActivity(intent);
        } else if (selectedItem.getLabel().equals(getString(com.galmerio.kfs.R.string.TASK_OPERATION_TYPE_FW_UPGRADE))) {
            // Firmware upgrade has no action here
        }
    }
}
