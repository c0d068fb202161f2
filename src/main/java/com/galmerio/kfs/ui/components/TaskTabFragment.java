/*
 * Shows one tab of firmware jobs read from TaskStore, with the "operationType" argument choosing
 * the mode: 0 lists direct and maintenance-mode jobs, and any other value lists remote jobs.
 * LoadTasksTask fills the shared tasks vector off the UI thread, sorts it with the latest start
 * first, and hands it to the adapter; populateList is the entry point from any thread.
 * Pull-to-refresh runs FirmwareUpgradeTask, which feeds unfinished direct jobs one at a time to a
 * DeviceManager and waits for each reply, or asks HttpService for each remote job. In direct mode
 * a long press opens a contextual action mode for multi-select deletion, which runs on a worker
 * thread and removes only jobs whose result was sent. Result sending runs on a low-priority thread
 * locked on the adapter and sets sendingInProgress so the send menu item stays disabled meanwhile.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.database.LtmModeStore;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.TaskViewScreen;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TaskTabFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NetworkEventListener,
		TaskListAdapter.OnSwipeDeleteTaskListener
{
	/**
	 * True from onCreateActionMode until onDestroyActionMode; while set, item clicks toggle
	 * selection and long presses select all or none instead of opening a job.
	 */
	private boolean inSelectionMode = false;
	/**
	 * Written by the sendTasks worker thread and read in onPrepareOptionsMenu to disable the
	 * send-results item.
	 */
	private boolean sendingInProgress = false;
	private boolean isDirectMode;
	private TaskStore taskStore;
	private Context appContext;
	/**
	 * Replaced by every LoadTasksTask run; the adapter is reset to this full list when a search
	 * collapses.
	 */
	private Vector<FirmwareJob> tasks = new Vector<FirmwareJob>();
	private TaskListAdapter.OnSwipeDeleteTaskListener swipeDeleteListener;
	private MultiSelectListView taskListView;
	private LinearLayout progressLayout;
	private ActionMode.Callback actionModeCallback;
	/**
	 * Static so dismissContextMenu and setContextMenu can reach the open action mode without an
	 * instance.
	 */
	private static ActionMode actionMode;
	private TaskListAdapter taskAdapter;
	private SearchViewActionBar searchViewActionBar;
	private TabLayout tabLayout;
	/**
	 * Captured when the action mode opens on API 21+ and restored when it closes.
	 */
	private int savedStatusBarColor;
	private SwipeRefreshLayoutManager swipeRefreshManager;


    public static interface TaskSendResultListener
        {
        public void onSendTaskResult(boolean success);
        }

    /**
     * Registers itself as the DeviceManager event listener so each device reply comes back through
     * deviceEvent.
     */
    private class FirmwareUpgradeTask extends AsyncTask<Void, Void, Boolean> implements DeviceEventListener
		{
		FirmwareJob currentTask;
		/**
		 * Released by deviceEvent, so each task's command waits until the reply to the previous
		 * one has been applied to the task that asked for it.
		 */
		private final Semaphore replied = new Semaphore(0);

        @Override
		protected Boolean doInBackground(Void... unused)
			{
			// Counts jobs handed to a device; the result is true only if at least one was.
			int counter = 0;
			Vector<BugReport> jobs = new Vector<BugReport>();

			if (isDirectMode)
				{
				// A local list, so the field shown by the adapter is not changed from this
				// background thread.
				Vector<FirmwareJob> tasks = new Vector<FirmwareJob>();
				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE));
				
				for (FirmwareJob task : tasks)
					{
					if (!task.isFinished())
						{
						counter++;
						// deviceEvent reads currentTask, so the loop waits for each reply before
						// it moves on.
						currentTask = task;
	                    BugReport report = task.findJobFromAddress(appContext);
						
	                    jobs.add(report);
	                    // A fresh DeviceManager is made and installed for each job, with this task
	                    // as its listener, before the request starts.
	                    DeviceManager deviceManager = new DeviceManager(appContext);
	                    DeviceManager.setDeviceEventListener(this);
	                    DeviceManager.setInstance( deviceManager );
                    	
                    	// Starts the device request; awaitReply then blocks until deviceEvent
                    	// applies the reply to currentTask.
                    	TaskViewScreen.refreshFirmwareUpgradeStatus(report, deviceManager, task);
                    	awaitReply();
						}
					}

				tasks.removeAllElements();

				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.MAINTENANCE_MODE));
				
				for (FirmwareJob task : tasks)
				{
					if (!task.isFinished())
					{
						counter++;
						currentTask = task;
	                    BugReport report = task.findJobFromAddress(appContext);
						
	                    jobs.add(report);
	                    DeviceManager deviceManager = new DeviceManager(appContext);
	                    DeviceManager.setDeviceEventListener(this);
	                    DeviceManager.setInstance( deviceManager );
                    	
						// The request document is read from the app's private file storage under
						// the job's raw source path followed by its menu id.
						String filename = currentTask.getSourcePathRaw() + currentTask.getMenuId();
	           			
						try
		           			{
    	            		InputStream inputStream = appContext.openFileInput(filename);
    	                    Vector<XmlElement> elements = XmlMessageCodec.parseXml(inputStream);
    	                    XmlElement document = elements.firstElement();
                    	
    	                    // The first parsed element is sent as the document with the
    	                    // maintenance-mode status request.
    	                    deviceManager.getMaintenanceModeActionStatus(currentTask.findJobFromAddress(appContext), document);
    	                    awaitReply();
		           			}
           				catch (FileNotFoundException e)
       						{
    						e.printStackTrace();
    						// Undoes the earlier increment, so a job with no stored file does not
    						// make the result true.
    						counter--;
       						}
					}
				}

			
				tasks.removeAllElements();
				}
			else
				{
				Vector<FirmwareJob> tasks = new Vector<FirmwareJob>();
				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE));
				
				// Remote jobs are requested one after another with no wait for replies, and
				// counter stays 0, so this branch always returns false.
				for (FirmwareJob task : tasks)
					{
					HttpService.getTask(AppState.deviceId, task, appContext);
					}
				}

            return counter > 0;
            }

        @Override
        protected void onPostExecute(Boolean result)
            {
            onUpgradesFinished(result);
            }

        @Override
        protected void onPreExecute()
			{
			// Runs on the UI thread before doInBackground, so the progress bar shows before any
			// device or network work begins.
			progressLayout.setVisibility(LinearLayout.VISIBLE);

			HttpInternalService.syncDeviceRegistrationStatus(getActivity());
			}

        /**
         * Only a false result hides the progress bar here; after a true result it stays until a
         * LoadTasksTask started from deviceEvent hides it.
         */
        protected void onUpgradesFinished(Boolean result)
            {    
	        if (!result)
	        	{
		    	progressLayout.setVisibility(LinearLayout.GONE);
		    	
		        getActivity().runOnUiThread(new Runnable() {

		            @Override
		            public void run() 
		                {
		            	Dialog.dismissProgressDialog();
		                }
		            });
	        	}
	        }

		/**
		 * Dispatches on the event code, reloads the list, then releases the semaphore; the release
		 * happens for every code, including ones no case handles.
		 */
		@Override
		public void deviceEvent(DeviceEvent event)
			{
			int resultState = event.getCode();
			Object resultObject = event.getData();
			int context = event.getValue();

			// Reads the job the background loop is waiting on, so the reply is applied to the job
			// that asked for it.
			FirmwareJob task = currentTask;
			
			switch (resultState)
				{
				case 110:
					TaskViewScreen.manageGetFWUpgradeStatusResult(appContext, task, resultObject, context);
				break;
				
				case 101:
					TaskViewScreen.manageGetDeviceInfoResult(appContext, context, resultObject, task);
				break;
				
				case 111: {
					task.setStatusFromName(String.valueOf(resultObject));

		   			// Status 803 gives result code 820; any other status gives 821.
		   			if (task.getStatusCode() == 803)
						task.setResultCode(820);
		   			else
		   				task.setResultCode(821);
	   			
					// One timestamp is stored both as the result message and as the end time, so
					// the two always match.
					String timestamp = String.valueOf(System.currentTimeMillis());

		   			task.setResultMessage(timestamp);
		   			task.setEndTimeMillis(timestamp);						
		   			taskStore.saveLocalTask(task);

		   			// A result is sent at once only for finished jobs whose source path names an
		   			// action, as judged by isActionTask.
		   			if (task.isFinished() && isActionTask(task))
						TaskViewScreen.sendResult(appContext, task);}
					
				break;
				}
			
			populateList();
			// Without this release each job would wait the full timeout in awaitReply before the
			// next one starts.
			replied.release();
			}

		/**
		 * A device that never answers, such as one waiting for USB permission, holds the next
		 * task back for one minute at most.
		 */
		private void awaitReply()
			{
			try
				{
				// The return value is ignored, so a timeout simply lets the loop go on to the next
				// job.
				replied.tryAcquire(60, TimeUnit.SECONDS);
				}
			catch (InterruptedException e)
				{
				e.printStackTrace();
				}
			}
		}

    /**
     * Orders jobs with the latest start time first; start times are decimal strings of
     * milliseconds.
     */
    private class TaskTimeComparator implements Comparator
		{
		// Constructor

		public TaskTimeComparator()
			{
			}

		// Interface methods

		public int compare(Object arg0, Object arg1)
			{
			return compareTaskTimes((FirmwareJob) arg0, (FirmwareJob) arg1);
			}

		public int compareTaskTimes(FirmwareJob arg0, FirmwareJob arg1)
			{
			int comp = 0;
			try
				{
				Long arg00 = Long.parseLong(arg0.getStartTimeMillis());
				Long arg11 = Long.parseLong(arg1.getStartTimeMillis());
				// Reversed order: comparing starts 1000 and 2000 gives 2000.compareTo(1000) = 1,
				// so the job that started at 2000 sorts first.
				comp = arg11.compareTo(arg00);
				}
			catch (Exception e)
				{
				// A start time that does not parse leaves comp at 0, so that pair is treated as
				// equal.
				e.printStackTrace();
				}
			
			return comp;
			}
		}

    private class LoadTasksTask extends AsyncTask<Void, Void, Vector<FirmwareJob>> 
		{
        @Override
		protected Vector<FirmwareJob> doInBackground(Void... unused)
			{
			// Clears and refills the fragment's own vector, and returns that same object to
			// onPostExecute.
			tasks.removeAllElements();
			
			if (isDirectMode)
				{
				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE));
				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.MAINTENANCE_MODE));
				}
			else
				{
				tasks.addAll(taskStore.getTasksByOperation(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE));
				}

			return tasks;
			}

        @Override
        protected void onPostExecute(Vector<FirmwareJob> result)
            {
            showLoadedTasks(result);
            }

        @Override
        protected void onPreExecute()
			{
			progressLayout.setVisibility(LinearLayout.VISIBLE);
			// The empty view is hidden while loading so it does not flash before the result is
			// known.
			taskListView.getEmptyView().setVisibility(View.GONE);
			}

        protected void showLoadedTasks(Vector<FirmwareJob> result)
			{
				// Sorting happens on the UI thread, after the background fill has finished.
				tasks = result;

				Collections.sort(tasks, new TaskTimeComparator());

			// Pushes the sorted list into the adapter and reapplies an empty filter so the visible
			// rows match it.
			filter();

			if (tasks.size() == 0)
			{
				View emptyView = taskListView.getEmptyView();
				emptyView.setVisibility(View.VISIBLE);

				if(getActivity() != null)
                {
                    // The menu is rebuilt whether the list is empty or not, so the send item's
                    // enabled state follows the new count.
                    getActivity().supportInvalidateOptionsMenu();
                }
			}

			progressLayout.setVisibility(LinearLayout.GONE);

			if (tasks.size() > 0)
				{
				if(getActivity() != null)
                {
                    getActivity().supportInvalidateOptionsMenu();
                }
			}
			}
		}

	/**
	 * Index 0 gives a direct-mode tab; onCreateView reads the value back from the arguments.
	 */
	public static final TaskTabFragment newInstance(int index)
		{
		TaskTabFragment f = new TaskTabFragment();

		Bundle args = new Bundle(1);
		args.putInt("operationType", index);

		f.setArguments(args);

		return f;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		final Menu optionsMenu = menu;
		final MenuItem initSearchIcon = optionsMenu.findItem(R.id.search);
		// The search view is wired only after onCreateView has built searchViewActionBar.
		if(searchViewActionBar != null)
		{
            searchViewActionBar.setSearchViewActionBar(initSearchIcon);
			MenuItemCompat.setOnActionExpandListener(initSearchIcon, new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{

                    // Expanding the search hides every other item; collapsing restores the full
                    // list and rebuilds the menu, which shows them again.
                    hideOtherMenuItems(optionsMenu , initSearchIcon);
                    searchViewActionBar.setmSearchViewVisibility(false);
                    return true;
				}
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
                    taskAdapter.setTasks(tasks);
                    taskAdapter.notifyDataSetChanged();
					invalidateOptionsMenu();
					return true;
				}
			});

            searchViewActionBar.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Search runs only on submit and matches a case-insensitive substring of the
					// device address, so "aB" matches "xAbc"; an empty query or empty list leaves
					// the adapter as it is.
					if (!query.isEmpty()) {
						Vector<FirmwareJob> searchedTasks = new Vector<FirmwareJob>();

						if (!tasks.isEmpty()) {
                            for (FirmwareJob task : tasks) {
								if (task.getDeviceAddress().toLowerCase().contains(query.toLowerCase())) {
									searchedTasks.add(task);
								}
							}
                            taskAdapter.setTasks(searchedTasks);
                            taskAdapter.notifyDataSetChanged();

							if (searchedTasks.isEmpty()) {
                                getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
							}
						}
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves text changes to the SearchView's default handling, so
					// typing alone does not filter.
					return false;
				}
			});
		}

		MenuItem sendResultsMenuItem = menu.findItem(R.id.taskListMenuSendResults);
		if (sendResultsMenuItem != null)
		{
			// Sending is offered only in direct mode, with at least one job listed and no send
			// under way.
			sendResultsMenuItem.setEnabled(!sendingInProgress && !tasks.isEmpty() && isDirectMode);
		}
	}

    /**
     * Hide other menu items after the search icon is triggered
     * @param optionsMenu : Take all the menu items from the menu
     * @param initSearchIcon : Take the search menu icon
     */
    private void hideOtherMenuItems(Menu optionsMenu, MenuItem initSearchIcon)
    {
        // Items are compared by reference, so only the exact search item stays visible.
        for(int i = 0 ; i < optionsMenu.size() ; i++)
        {
            //Run through each menu items
            MenuItem mi = optionsMenu.getItem(i);

            if(mi != initSearchIcon)
            {
                mi.setVisible(false);
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 		Bundle savedInstanceState)
		{
		View view = inflater.inflate(R.layout.layout_task_tab_fragment, container, false);
		// Mode is set from the argument before the adapter and the action-mode callback that
		// depend on it are built.
		isDirectMode = getArguments().getInt("operationType") == 0;

		int operationType = getArguments().getInt("operationType");
        appContext = getActivity().getApplicationContext();
		// appContext and taskStore must be set before resumePendingTasks and before any load runs.
		taskStore = TaskStore.getInstance(appContext);
		swipeDeleteListener = this;

		progressLayout = (LinearLayout) view.findViewById(R.id.linearLayoutProgress);
		taskListView = (MultiSelectListView) view.findViewById(R.id.listView);

		taskAdapter = new TaskListAdapter(getActivity(), taskListView, swipeDeleteListener);

		taskListView.setEmptyView(view.findViewById(R.id.emptyView));
		taskListView.setOnItemClickListener(this);
		taskListView.setOnItemLongClickListener(this);
		taskListView.setAdapter(taskAdapter);
        searchViewActionBar = new SearchViewActionBar(getActivity());

		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		swipeRefreshManager = new SwipeRefreshLayoutManager(getActivity(), swipeRefresh);

		swipeRefreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe indicator is stopped at once; the progress layout shown by
				// FirmwareUpgradeTask takes its place.
				swipeRefreshManager.getmSwipeRefreshLayout().setRefreshing(false);
				refreshList();
			}
		});

		// Selection, deletion and the cleanup of expired jobs exist only in direct mode.
		if (isDirectMode)
			{
			createActionModeCallback();
			taskAdapter.setContextMenuCallback(actionModeCallback);

			resumePendingTasks();
			}

		return view.getRootView();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		// Reloads each time the fragment resumes, such as after returning from TaskViewScreen.
		populateList();
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(taskListView);
		}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
		// In remote mode the long press is consumed and nothing happens.
		if (!isDirectMode)
		{
            return true;
		}

	 	if (inSelectionMode)
	 	{
	 		// Toggles select-all: with 5 of 5 rows checked it clears them, with 3 of 5 it checks
	 		// all.
	 		if (taskListView.getCheckedCount() == taskListView.getCount())
			{
				setAllItemSelection(false);
			}
	 		else
			{
				setAllItemSelection(true);
			}
	 	}
	 	else
	 	{
	 		taskListView.setItemChecked(position, true);
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            taskAdapter.setShownContextMenu(true);
            taskAdapter.setActionMode(actionMode);
	 	}
		// Makes onPrepareActionMode run again so the title count and the delete item's state
		// follow the new selection.
		actionMode.invalidate();
		
		return true;
    }

	public void setAllItemSelection(boolean isSelect)
	 	{
	 	if (isSelect)
	 	{
	 		taskListView.selectAll();
	 	}
	 	else
	 	{
	 		taskListView.unselectAll();
	 	}
	 	
	 	taskAdapter.notifyDataSetChanged();
	 	}

	public void onItemClick(AdapterView<?> parent, View imageView, int position, long id)
		{
		if (isDirectMode && inSelectionMode)
			{
			// By this point the list has already toggled the row's check state; the icon mirrors
			// it, showing a check mark or the job's mode icon.
			ImageView taskIconImageView = (ImageView) imageView.findViewById(R.id.taskIcon);

			if (taskListView.isItemChecked(position))
				{
				taskIconImageView.setImageResource(R.drawable.ic_check_white_24dp);
				}
			else
				{
				FirmwareJob task = taskAdapter.getItem(position);
				taskIconImageView.setImageResource(taskAdapter.getTaskDrawableIcon(task.getUpgradeMode()));

				}
			// Falls back to the action mode the adapter holds when the static field is empty.
			if(actionMode == null)
			{
				actionMode = taskAdapter.getActionMode();
			}

			actionMode.invalidate();

			}
		else
			{
			// The chosen job is passed to TaskViewScreen through its static field before the
			// screen starts.
			TaskViewScreen.task = taskAdapter.getItem(position);

			// Unchecks the row so a plain click leaves no selection behind.
			taskListView.setItemChecked(position, false);

			startActivity(new Intent(getActivity(), TaskViewScreen.class));
			}
		}

	public void onSwipeDeleteTask(FirmwareJob task)
		{
		final Vector<FirmwareJob> singleTaskList = new Vector<FirmwareJob>();

		// A null job is ignored; otherwise the single job goes through the same confirmation as a
		// multi-select delete.
		if (task != null)
			{
			singleTaskList.add(task);
			confirmDeleteTasks(singleTaskList);
			}
		}

	private void createActionModeCallback()
		{
		actionModeCallback = new ActionMode.Callback()
			{
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{

				// Status bar color can only be read and set on API 21+, so older devices keep
				// theirs.
				if(Build.VERSION.SDK_INT >= 21)
				{
					savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
					getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.orange_700));
				}

				tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
				tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_accent_color));
				
				getActivity().getMenuInflater().inflate(R.menu.menu_task_contextual, menu);
				inSelectionMode = true;
				
				return true;
				}

			// Called each time the action mode is shown.
			// Always called after onCreateActionMode, but may be called multiple times if the mode is invalidated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
				int checkedcount = taskListView.getCheckedCount();
				
				// Delete is enabled only with at least one checked row, and the title shows the
				// checked count.
				if (checkedcount > 0)
					{
					menu.findItem(R.id.taskListContextualDelete).setEnabled(true);
					mode.setTitle(String.valueOf(taskListView.getCheckedCount()));
					}

				else
					{
					menu.findItem(R.id.taskListContextualDelete).setEnabled(false);
					mode.setTitle(getString(R.string.EMPTY_STRING));
					}

				return true;
				}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
				Vector<FirmwareJob> taskList = new Vector<FirmwareJob>();
				SparseBooleanArray checkedIndexes = taskListView.getCheckedItemPositions();
				
				// Walks every list position and keeps those marked true in the checked array,
				// mapping each to the adapter item at that position.
				for (int i = 0; i < taskListView.getCount(); i++)
					{
					if (checkedIndexes.get(i))
						{
						taskList.add(((TaskListAdapter) taskAdapter).getItem(i));
						}
					}

				if (item.getItemId() == R.id.taskListContextualDelete)
					{
					confirmDeleteTasks(taskList);
					}

				// The mode always finishes, so onDestroyActionMode clears the selection and
				// reloads the list.
				mode.finish();

				return false;
				}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode)
				{

				// Restore status bar color with the one saved when inflating the ActionMode
				if(Build.VERSION.SDK_INT >= 21)
				{
					getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
				}

				tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
				tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tab_color));
				// The flag check makes the cleanup run once per action mode.
				if (inSelectionMode)
					{
					inSelectionMode = false;
					setAllItemSelection(false);
                    taskAdapter.setShownContextMenu(false);
					populateList(); // refresh so that deleted tasks are not displayed
					}
				}
			};
		}


	// Build and display a dialog for confirmation of Delete selected. Yes/No
	private void confirmDeleteTasks(final Vector<FirmwareJob> tasks)
		{
		final int deleteTitle = R.string.TASK_DELETE_CONFIRMATION;
		int positiveLabel = R.string.DELETE_BUTTON;
		int negativeLabel = R.string.STATUS_NO_BUTTON;

		// Only the positive button acts; the null listener makes the negative one just close the
		// dialog.
		Dialog.questionMe(getActivity(), deleteTitle, positiveLabel, negativeLabel, new DialogInterface.OnClickListener()
			{

			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				deleteTasks(tasks, true);
				}
			},
			
			null);
		}

	private void deleteTasks(final Vector<FirmwareJob> tasks, final boolean notify)
		{
		showProgressDialog();
		
		new Thread() {

            @Override
            public void run() {
				boolean errorDeleting = false;

				for (FirmwareJob task : tasks)
					{
					// Only jobs whose result was sent are deleted, together with the mode settings
					// keyed by the menu id parsed as a long; other jobs are kept and flagged.
					if (task.getResultState() == FirmwareJob.ResultState.RESULT_SENT)
						{
						taskStore.deleteLocalTask(task);

						LtmModeStore modeStore = new LtmModeStore(appContext);

						try
							{
							modeStore.deleteModeSettings(Long.parseLong(task.getMenuId()));
							}
						catch (Exception e)
							{
							// A menu id that does not parse is only logged; the job itself was
							// already deleted.
							e.printStackTrace();
							}
						}
					else
						{
						errorDeleting = true;
						}
					}			    	  

				// Called from the worker thread, so the dismissal is posted to the main looper.
				dismissProgressDialog();
				
				populateList();
				
				// Callers pass notify false for silent cleanup, as resumePendingTasks does, so no
				// error dialog appears.
				if (notify && errorDeleting)
					{
					showDeleteError();
					}
            	}
            }.start();
		}

	private void showProgressDialog()
		{
	    getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() 
                {
                Dialog.showProgressDialog(getActivity(),  "");
                }
            });
	    }

	private void showDeleteError()
		{
	    final Activity activity = getActivity();
	    // The activity is captured once and checked, as this runs on the delete worker thread,
	    // which can outlive the fragment.
	    if (activity == null)
	        {
	        return;
	        }
	    activity.runOnUiThread(new Runnable() {

            @Override
            public void run() 
                {
				Dialog.promptMe(activity, R.string.TASK_DELETE_ERROR, R.string.OK_BUTTON, null);
                }
            });
	    }
	
	private void dismissProgressDialog()
		{
	    new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() 
                {
            	Dialog.dismissProgressDialog();
                }
            });
	    }

	public void populateList()
		{
		// Does nothing once the fragment is detached; callable from any thread since the load
		// starts on the UI thread.
		if(getActivity() == null)
        {
            return;
        }

		getActivity().runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
			    (new LoadTasksTask()).execute();
				}
			});
		}

	public static void dismissContextMenu()
		{
		// Finishing the mode triggers onDestroyActionMode and its selection cleanup.
		if (actionMode != null)
			{
			actionMode.finish();
			}
		}
	
	public static void setContextMenu(ActionMode action)
		{
		actionMode = action;
		}

	public void filter()
		{
		if (taskAdapter != null)
			{
            taskAdapter.setTasks(tasks);
            taskAdapter.getFilter().filter("");
			}
		}

	public int getTaskCount()
		{
		// Returns 0 when tasks is null.
		return tasks != null ? tasks.size() : 0;
		}

	private void resumePendingTasks()
		{
		Vector<FirmwareJob> currentTasks = taskStore.getDirectAndMaintenanceTasks();
		Vector<FirmwareJob> toDelete = new Vector<FirmwareJob>();
		
		for (FirmwareJob task : currentTasks)
			{
			// Only jobs that are both expired and finished are removed; the rest stay for
			// resuming.
			if (task.isExpired() && task.isFinished())
				{
				toDelete.add(task);
				}
			}

		if (!toDelete.isEmpty())
			{
			deleteTasks(toDelete, false);
			}
		}

	public void sendAllUnsentTasks()
		{
		Vector<FirmwareJob> currentTasks = taskStore.getDirectAndMaintenanceTasks();
		Vector<FirmwareJob> unsentTasks = new Vector<FirmwareJob>();

		for (FirmwareJob task : currentTasks)
			{
			FirmwareJob.ResultState resultState = task.getResultState();
			// Collects finished jobs whose result is neither sent nor being sent.
			if (task.isFinished()
				&& resultState != FirmwareJob.ResultState.RESULT_SENT
				&& resultState != FirmwareJob.ResultState.SENDING_RESULT)
				{
				unsentTasks.add(task);
				}
			}

		sendTasks(unsentTasks);
		}

	public void sendAllWaitingForInternetTasks()
		{
		// taskStore is set in onCreateView, so a call before the view exists does nothing.
		if( taskStore != null ) {
			Vector<FirmwareJob> currentTasks = taskStore.getDirectAndMaintenanceTasks();
			Vector<FirmwareJob> waitingTasks = new Vector<FirmwareJob>();

			for (FirmwareJob task : currentTasks) {
				if (task.getResultState() == FirmwareJob.ResultState.WAITING_FOR_INTERNET) {
					waitingTasks.add(task);
				}
			}

			sendTasks(waitingTasks);
		}
		}

	private void sendTasks(final Vector<FirmwareJob> tasks)
		{
		final Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
				// Locking on the adapter keeps two send batches from running at once.
				synchronized (taskAdapter) {
					sendingInProgress = true;
					invalidateOptionsMenu();

					for (FirmwareJob task : tasks) {
						for (FirmwareJob existingTask : taskAdapter.getTasks()) {
							// Jobs are matched by menu id against the adapter's current rows to
							// find the list position updated during sending; jobs not shown are
							// skipped.
							if (existingTask.getMenuId().equals(task.getMenuId())) {
								final int position = taskAdapter.getTasks().indexOf(existingTask);
								HttpService.ResultSender resultSender = new HttpService.ResultSender();

								SessionHelper.executeTask(resultSender, appContext, existingTask, AppState.deviceId, taskListView, position);

								try {
									// Blocks until this job's send finishes, so results go out one
									// at a time.
									resultSender.get();
								} catch (Exception e) {
									e.printStackTrace();
								}

								break;
							}
						}
					}

					sendingInProgress = false;
					invalidateOptionsMenu();
				}
            }
		});

		// Low priority keeps the blocking send loop from competing with UI work.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		}

	private void invalidateOptionsMenu()
		{
		final AppCompatActivity activity = (AppCompatActivity) getActivity();

		// Safe from any thread: the rebuild is posted to the UI thread, and skipped once the
		// fragment is detached.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

	            @Override
	            public void run() 
	                {
					activity.supportInvalidateOptionsMenu();
	                }
	            });
		}

	private static boolean isActionTask(FirmwareJob task)
		{       
		// Uses the first space-separated word of the last path segment, so "a/b/Reset now" checks
		// "Reset".
		return MModeListScreen.isAction(lastPathSegment(task.getSourcePath()).split(" ")[0]);
		}

	private static String lastPathSegment(String path)
		{
		String[] segments = path.split("/");
		
		// A path without '/' returns the whole path.
		return segments[segments.length - 1];
		}

	public void refreshList()
		{
	    getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() 
                {
                (new FirmwareUpgradeTask()).execute();
                }
            });
		}

	@Override
	public void netConnectionEvent(NetworkEvent networkEvent)
	{
	    // Only request id 114 triggers a reload.
	    if(networkEvent.getRequestId() == 114)
	    {
			populateList();
	    }
	}

	public boolean isFilterApplied()
	{
		if( taskAdapter != null )
		{
			// Returns false when the view, and so the adapter, has not been created yet.
			return taskAdapter.isFilterApplied();
		}
		else
			return false;
	}
}
