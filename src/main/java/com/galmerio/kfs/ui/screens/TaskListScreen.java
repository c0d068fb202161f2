/*
 * Shows tasks on two swipeable tabs, local and remote, each backed by a TaskTabFragment. It also
 * drives the shared options menu, a filter dialog and resending of tasks when connectivity
 * returns. onCreateView builds the tab fragments, the dialog and the connectivity receiver only
 * when the hosting activity reports all required permissions granted; the menu callbacks, the
 * pager adapter and onDestroy later rely on those objects. Applying the filter saves the three
 * spinner values through AppPreferences, asks both tabs to refilter, then invalidates the menu so
 * onPrepareOptionsMenu recomputes the filter icon and which items are enabled.
 */
package com.galmerio.kfs.ui.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.ui.components.TaskTabFragment;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import java.util.HashMap;
import java.util.Vector;

/**
 * Implements ActionMode.Callback only to recolor the status bar while an action mode is open and
 * to restore the saved color when it closes.
 */
public class TaskListScreen extends Fragment implements ActionMode.Callback {

    /**
     * Tab positions index both tabTitleIds in the pager adapter and the fragment getItem returns,
     * so their values must stay in step with that array's order.
     */
    public static final int LOCAL_TAB = 0;
    public static final int REMOTE_TAB = 1;

    private BaseScreen activity;

    /**
     * Filled when an action mode starts and read back when it ends, on Lollipop and later only.
     */
    private int previousStatusBarColor;

    private ViewPager viewPager;
    /**
     * Null until setupViewPager runs, which happens only after the permission check in
     * onCreateView passes.
     */
    private TaskTabFragment localTaskFragment;
    private TaskTabFragment remoteTaskFragment;
    /**
     * Built once per view creation and reused by every show, so spinner choices left in it carry
     * over between openings.
     */
    private AlertDialog filterDialog;

    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewTaskList = inflater.inflate(R.layout.layout_task_list, container, false);
        activity = (BaseScreen) getActivity();
        // Without the permissions only the bare layout is returned: no action bar, pager, dialog
        // or receiver is set up, and those fields stay null.
        if (activity.allRequiredPermissionsGranted()) {
            setupActionBar();
            AppState.appContext = activity;
            setupViewPager(viewTaskList);
            buildFilterDialog();
            //register screen's BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the activity; onDestroy unregisters it.
            activity.registerReceiver(connectivityReceiver, intentFilter);
        }
        return viewTaskList;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity.allRequiredPermissionsGranted()) {
            // Reapplies the action bar setup every time the fragment comes back to the foreground,
            // not only on first creation.
            setupActionBar();
        }
    }

    private void setupActionBar() {
        // A new helper is made on each call and no reference to it is kept.
        NavDrawerItemFragmentActionBar actionBar = new NavDrawerItemFragmentActionBar(activity);
        actionBar.setActionBar(2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (activity.getSupportActionBar() != null) {
            // Stored under the key activeTab only when the activity has a support action bar.
            outState.putInt("activeTab", activity.getSupportActionBar().getSelectedNavigationIndex());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already in the menu from stacking up beside this screen's own
        // items when the menu is rebuilt.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_task_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem menuSendResults = menu.findItem(R.id.taskListMenuSendResults);
        MenuItem menuFilter = menu.findItem(R.id.taskListMenuFilter);

        if (activity.allRequiredPermissionsGranted()) {
            // If either item is missing from the inflated menu, nothing is changed.
            if ((menuSendResults != null) && (menuFilter != null)) {
                int iconId;
                boolean filterEnabled;
                boolean sendEnabled;

                // Filter and send are enabled only when at least one tab holds tasks; for example,
                // local 0 and remote 3 enables both, while 0 and 0 disables both and greys the
                // icon.
                if ((localTaskFragment.getTaskCount() > 0) || (remoteTaskFragment.getTaskCount() > 0)) {
                    iconId = R.drawable.ic_filter_list_24dp;
                    filterEnabled = true;
                    sendEnabled = true;
                } else {
                    iconId = R.drawable.ic_filter_list_disabled_24dp;
                    filterEnabled = false;
                    sendEnabled = false;
                }

                // An applied filter restores the normal icon even when both lists are empty, while
                // the item itself stays disabled.
                if (localTaskFragment.isFilterApplied() || remoteTaskFragment.isFilterApplied()) {
                    iconId = R.drawable.ic_filter_list_24dp;
                }

                menuFilter.setEnabled(filterEnabled);
                menuSendResults.setEnabled(sendEnabled);
                menuFilter.setIcon(iconId);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.taskListMenuFilter:
                showFilterDialog();
                return true;
            case R.id.taskListMenuSendResults:
                // Only the local tab is asked to send its unsent tasks; the remote tab is left
                // alone.
                if (localTaskFragment != null) {
                    localTaskFragment.sendAllUnsentTasks();
                }
                return true;
            case android.R.id.home:
                // Up navigation finishes the whole hosting activity.
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the filter layout, fills three spinners, preselects the saved filter, and wires the
     * apply and Clear buttons.
     */
    private void buildFilterDialog() {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_filter, null);

        final Spinner targetDeviceSpinner = (Spinner) view.findViewById(R.id.spinnerTargetDevice);
        final Spinner operationTypeSpinner = (Spinner) view.findViewById(R.id.spinnerOperationType);
        final Spinner resultSpinner = (Spinner) view.findViewById(R.id.spinnerResult);

        final TaskStore taskStore = TaskStore.getInstance(activity.getApplicationContext());
        final MfpDeviceHandler deviceHandler = MfpDeviceHandler.getInstance(activity);

        // Position 0 is the NONE entry, which the Clear button selects.
        Vector<Object> targetDutVector = new Vector<>();
        // Add an option for no target.
        targetDutVector.add(getString(R.string.NONE));
        // Populate target device spinners from all MFPs for those that have target tasks
        for (BugReport mfp : deviceHandler.getAllDevices()) {
            // A device is listed only when the task store returns a task targeting its id. The
            // list is fixed when the dialog is built, so devices that gain tasks later appear only
            // after the view is recreated.
            if (taskStore.getTaskByTargetDevice(XmlMessageCodec.getDeviceId(mfp)) != null) {
                targetDutVector.add(mfp.getOsVersion() + " " + mfp.getUserName());
            }
        }

        final HashMap<String, String> filterMap = AppPreferences.loadFilter(activity);

        ArrayAdapter<Object> targetDeviceAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, targetDutVector);
        ArrayAdapter<CharSequence> operationTypeAdapter = ArrayAdapter.createFromResource(activity, R.array.filter_operation_type, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> resultAdapter = ArrayAdapter.createFromResource(activity, R.array.filter_result, android.R.layout.simple_spinner_item);

        targetDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        targetDeviceSpinner.setAdapter(targetDeviceAdapter);
        operationTypeSpinner.setAdapter(operationTypeAdapter);
        resultSpinner.setAdapter(resultAdapter);

        // ArrayAdapter.getPosition returns -1 when the saved string is absent from the adapter,
        // for example a device label no longer in the list.
        final int targetDeviceSpinnerPos = targetDeviceAdapter.getPosition(filterMap.get("target_device"));
        final int operationTypeSpinnerPos = operationTypeAdapter.getPosition(filterMap.get("operation_type"));
        final int resultSpinnerPos = resultAdapter.getPosition(filterMap.get("result"));

        targetDeviceSpinner.setSelection(targetDeviceSpinnerPos);
        operationTypeSpinner.setSelection(operationTypeSpinnerPos);
        resultSpinner.setSelection(resultSpinnerPos);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // runOnUiThread runs the block at once when called from the UI thread, which is
                // where dialog clicks arrive.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The displayed strings themselves are saved, and the getPosition lookups
                        // above match against these same strings when the dialog is rebuilt.
                        String newTargetDevice = targetDeviceSpinner.getSelectedItem().toString();
                        String newOperationType = operationTypeSpinner.getSelectedItem().toString();
                        String newResult = resultSpinner.getSelectedItem().toString();

                        // The order is save, refilter both tabs, then invalidate the menu, so
                        // onPrepareOptionsMenu runs after isFilterApplied can reflect the new
                        // choice.
                        AppPreferences.saveFilter(activity, newTargetDevice, newOperationType, newResult);

                        // update the task list on both tabs

                        localTaskFragment.filter();
                        remoteTaskFragment.filter();

                        activity.supportInvalidateOptionsMenu();
                    }
                });

            }
        };

        // The positive button applies the filter through okListener; the Clear button gets no
        // listener here and is rewired once the dialog is shown.
        filterDialog = Dialog.createDialogForView(activity, view, R.string.FILTER_TITLE, R.string.FILTER_BUTTON, R.string.CLEAR_BUTTON, okListener, null);
        filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons exist only after the dialog is shown, so the listener is attached
                // in onShow. Replacing the click listener keeps the dialog open, and Clear only
                // resets all three spinners to position 0 without saving anything.
                Button clearButton = filterDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        targetDeviceSpinner.setSelection(0);
                        operationTypeSpinner.setSelection(0);
                        resultSpinner.setSelection(0);
                    }
                });
            }
        });
        filterDialog.setCanceledOnTouchOutside(true);
    }

    private void showFilterDialog() {
        if (filterDialog != null) {
            filterDialog.show();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Window.getStatusBarColor exists only from Lollipop on, so older devices skip both saving
        // and recoloring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            previousStatusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.orange_700));
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(previousStatusBarColor);
        }
    }

    // create a page adapter
    private void setupViewPager(View view) {

        TaskPagerAdapter pagerAdapter = new TaskPagerAdapter(getChildFragmentManager());
        // Converts 4dp to pixels for the current screen density; for example, a density of 2.0
        // gives 8 pixels.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);

        // The adapter's getItem returns these fields directly, so any page requested before they
        // are assigned would come back null.
        remoteTaskFragment = TaskTabFragment.newInstance(REMOTE_TAB);
        localTaskFragment = TaskTabFragment.newInstance(LOCAL_TAB);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The override forwards to the pager-syncing listener first, so tab taps still switch
        // pages. For the remote position it then dismisses the TaskTabFragment context menu; the
        // local position does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                switch (tab.getPosition()) {
                    case REMOTE_TAB:
                        TaskTabFragment.dismissContextMenu();
                        break;
                    case LOCAL_TAB:
                        break;
                }
            }
        });
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent confirmationIntent) {
            // Runs on every connectivity change. It acts only when the network is reported
            // available and the local tab exists.
            if (confirmationIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if ((localTaskFragment != null) && (SessionHelper.isNetworkAvailable())) {
                    // new Handler() binds to the thread running onReceive, the main thread for a
                    // receiver registered without a handler. The one-second delay runs before
                    // waiting tasks are sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            localTaskFragment.sendAllWaitingForInternetTasks();
                        }
                    }, 1000);

                }
            }
        }
    };

    /**
     * Has two pages, counted from tabTitleIds. getItem hands back the tab fragments already
     * created rather than building new ones, and returns null for any other position.
     */
    private class TaskPagerAdapter extends FragmentPagerAdapter {
        private final int[] tabTitleIds = new int[]{R.string.TASK_LIST_TAB_LOCAL, R.string.TASK_LIST_TAB_REMOTE};

        public TaskPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 would throw ArrayIndexOutOfBoundsException.
            return getResources().getString(tabTitleIds[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case LOCAL_TAB:
                    localTaskFragment = (TaskTabFragment) fragment;
                    break;
                case REMOTE_TAB:
                    remoteTaskFragment = (TaskTabFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case LOCAL_TAB:
                    return localTaskFragment;
                case REMOTE_TAB:
                    return remoteTaskFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabTitleIds.length;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Throws IllegalArgumentException when the receiver was never registered, as when the
            // permission check failed in onCreateView; the catch absorbs that.
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dismissContextMenu is static, so a context menu left open by either tab is closed when
        // this view goes away.
        TaskTabFragment.dismissContextMenu();
    }

}
