/*
 * Displays one firmware job from the static `task` field and keeps it current while the screen is
 * in the foreground. The layout and refresh path depend on the job's upgrade mode. Direct-upgrade
 * and maintenance jobs are local and are queried through `DeviceManager`; any other mode is remote
 * and queried through `HttpService`. On resume, an unfinished direct upgrade starts
 * `FirmwareStatusPoller`, which asks the device for status, waits until `deviceEvent` notifies its
 * lock, and broadcasts `POLL_UPDATE` so the registered receiver redraws the views. Device and
 * network callbacks update `task`, persist it through `TaskStore`, and report finished jobs to the
 * server with `sendResult`. `task` and `isPOlling` are static, so their state outlives any single
 * screen instance.
 */
package com.galmerio.kfs.ui.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SwipeRefreshLayoutManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

public class TaskViewScreen extends BaseScreen implements DeviceEventListener, NetworkEventListener {

    /**
     * Set true when `onResume` starts a direct-upgrade poll. Cleared by `onCancelled`, by
     * `onPostExecute` (unless `stopped` is set), and by `onResume` when no poll is started. A
     * later resume with `CONTINUE_POLLING` reads it to decide whether to show the progress dialog
     * again.
     */
    public static boolean isPOlling;
    private Context hostContext;
    private TextView idView;
    private TextView deviceView;
    private TextView targetView;
    private TextView fromView;
    private TextView toView;
    private TextView statusView;
    private TextView startView;
    private TextView resultView;
    private TextView endTimeView;
    private ImageView statusIcon;
    private ImageView resultIcon;
    private ImageView fwIcon;
    private Button detailButton;
    /**
     * The job this screen shows. Status callbacks replace it with the object returned by
     * `manageGetFWUpgradeStatusResult`, and every redraw reads it again. `requestTaskUpdate`
     * finishes the screen when it is null.
     */
    public static FirmwareJob task;
    /**
     * Intent action meaning a poll may already be running. When `onResume` sees it, it does not
     * start a new poller and only shows the progress dialog again if `isPOlling` is set.
     */
    public static String CONTINUE_POLLING = "CONTINUE_POLLING";
    private SwipeRefreshLayoutManager refreshManager;
    private final int retryLimit = 4;
    private ToolbarHelper screenHelper;
    /**
     * Registered in `onResume` and unregistered in `onPause`, so poll broadcasts redraw the views
     * only while the screen is in the foreground. The `synchronized(this)` block locks on this
     * receiver object, not on the activity.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;


            // `POLL_UPDATE` is sent by the poller after each answered request and once more when
            // the poller is cancelled.
            if("POLL_UPDATE".equals(action)){
                synchronized (this){
                    updateViews();
                }
            }
        }
    };
    private View rootView;

    /**
     * Kept so the inner poller and the static helpers receive the activity as their `Context`.
     */
    public TaskViewScreen() {
        hostContext = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks required permissions
        setPermissionManager(this);
        // Without the permissions or a set `AppState.appContext`, the screen closes before any
        // view is inflated or `task` is read.
        if (!allRequiredPermissionsGranted() || AppState.appContext == null) {
            finish();
        } else {
            setupViews();
            screenHelper = new ToolbarHelper(this);
            screenHelper.setupToolbar();
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * Replaced by a new instance each time `refreshDeviceStatus` runs. An `AsyncTask` can be
     * executed only once, so a fresh object is needed each time.
     */
    FirmwareStatusPoller firmwarePoller;

    private void refreshDeviceStatus() {
        firmwarePoller = new FirmwareStatusPoller();
        firmwarePoller.execute();
    }

    /**
     * Background loop for direct upgrades. Each pass sends the request that matches the current
     * status code, blocks on `lock` until `deviceEvent` calls `notify` or 5 minutes pass,
     * broadcasts an update, and pauses 1 second. The loop ends when `finished` is set (status 802
     * or 803), when the task is cancelled (status 804 or an interrupt), or when `stopped` is set.
     */
    class FirmwareStatusPoller extends AsyncTask<Void, Void, Void> implements  DeviceEventListener{
        /**
         * `finished` is set from the device callback thread and read by the loop. `stopped` makes
         * `deviceEvent` drop events, makes the loop break after a wait, and makes `onPostExecute`
         * skip its cleanup.
         */
        boolean finished = false;
        boolean stopped = false;
        Object lock = new Object();
        @Override
        protected Void doInBackground(Void... voids) {
            // With no job, nothing is requested; `onPostExecute` still clears `isPOlling` and
            // dismisses the progress dialog.
            if (task == null) return null;
            BugReport report = task.findJobFromAddress(hostContext);
            DeviceManager dManager = new DeviceManager(hostContext);
            // Registers this poller, not the activity, through the static setter, so status
            // replies reach the poller's `deviceEvent`. A swipe refresh through
            // `requestFwUpgradeStatus` calls the same setter with the activity.
            DeviceManager.setDeviceEventListener(this);
            DeviceManager.setInstance(dManager);

            try {   // Wait short period then show progress
                // Waits 500 ms before showing the progress dialog.
                Thread.sleep(500);
                showProgress();
                while (!isCancelled() && !finished) {
                    // Status 800 sends status request type 1, 801 sends type 2, and 802 asks for
                    // device info. Any other code sends nothing, so the wait below runs out its
                    // full 5 minutes before the next pass.
                    refreshFirmwareUpgradeStatus(report, dManager, task);

                    // Wait for FW update result to be received.
                    // Time out at 5 minutes
                    synchronized(lock) {
                        // 300000 ms is 5 minutes. If this times out without a notify, the loop
                        // still publishes progress and sends another request after the 1-second
                        // pause.
                        lock.wait(300000);
                    }

                    // Stop when polling has been stopped
                    if (stopped) break;

                    // Triggers `onProgressUpdate` on the UI thread, which broadcasts `POLL_UPDATE`
                    // so the receiver redraws.
                    publishProgress();


                    // Wait a short while before launching next poll request:
                    Thread.sleep(1000); // 1 second

                }
            } catch (InterruptedException e) {
                // Marks the task cancelled, so `onCancelled` runs instead of `onPostExecute` and
                // shows its error when the job is unfinished.
                this.cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // One last broadcast brings the views up to date before the flag is cleared and the
            // dialog is dismissed.
            Intent intent = new Intent("POLL_UPDATE");
            sendBroadcast(intent);
            isPOlling = false;
            dismissProgress();

            // Reached after status 804 or an interrupt. The error prompt appears only when
            // `task.isFinished()` reports false.
            if (!task.isFinished()){
                showMessage(hostContext.getString(R.string.TASK_UPDATE_ERROR));
            }
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Intent intent = new Intent("POLL_UPDATE");
            sendBroadcast(intent);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A stopped poller leaves `isPOlling` and the progress dialog untouched.
            if(stopped) return;

            isPOlling = false;
            dismissProgress();
        }

        @Override
        public void deviceEvent(DeviceEvent event) {

            if(stopped) return; /* If we received a event while we should stop, don't process it */

            int type = event.getCode();
            int result = event.getValue();
            Object object = event.getData();


            // FW upgrade status result
            if (type == 110) {
                // For event 110, the event value is the request type and the data is the device's
                // status number. Both are passed to the static handler, which returns the updated
                // job.
                int status = result;
                task = manageGetFWUpgradeStatusResult(hostContext, task, object, status);

                status = task.getStatusCode();
                // Example: request type 2 with device status 2 moves the job from 801 to 802,
                // which ends the loop after this pass. Status 804 cancels the task, so
                // `onCancelled` runs.
                if (status == 803
                    || status == 802) {
                    finished = true;
                } else if (status == 804) {
                    this.cancel(true);

                }
            }

            // Signal loop to continue
            synchronized(lock) {
                // Every event wakes the loop, not only status replies, so any device reply starts
                // the next pass.
                lock.notify();
            }


        }
    }

    /**
     * Local jobs use `layout_task_view_local`, which has id, target and detail controls. Other
     * jobs use `layout_task_view`, which has from/to fields. Both layouts share the status, time,
     * result and swipe-refresh views looked up below.
     */
    private void setupViews() {


        if (isLocalTask()) {
            rootView = getLayoutInflater().inflate(R.layout.layout_task_view_local, null);
            idView = (TextView) rootView.findViewById(R.id.txtIdValue);
            targetView = (TextView) rootView.findViewById(R.id.txtTargetDataValue);

            detailButton = (Button) rootView.findViewById(R.id.btnDetailedResults);


            // For maintenance jobs, the button opens `MModeDetailedResultScreen`. It stays visible
            // but disabled, and the inline detailed-result label is hidden.
            if (isMaintenanceMode()) {
                detailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TaskViewScreen.this, MModeDetailedResultScreen.class);
                        startActivity(intent);
                    }
                });

                // Enabled below only when the job is finished and `MModeListScreen` recognises its
                // action.
                detailButton.setEnabled(false);
                detailButton.setVisibility(View.VISIBLE);

                TextView v = (TextView) rootView.findViewById(R.id.txtDetailedResult);
                v.setVisibility(View.GONE);

                // Only enable detailed button for finished tasks that are not maintenance actions
                if (task.isFinished()) {
                    if (!isMaintenanceAction())
                        detailButton.setEnabled(true);
                }
            } else if (isDirectFwUpgrade()) {
                // Direct upgrades show version rows inline instead of using the button.
                detailButton.setVisibility(View.GONE);

                if (task.isFinished()) {
                    // `addResultRow` posts to the UI thread and looks the container up in
                    // `rootView`, so rows can be added before `setContentView` runs.
                    showDetailedResults();
                }
            }
        } else {
            /** regular behavior **/
            rootView = getLayoutInflater().inflate(R.layout.layout_task_view, null);
            fromView = (TextView) rootView.findViewById(R.id.txtFromValue);
            toView = (TextView) rootView.findViewById(R.id.txtToValue);
        }

        setTitle(R.string.TASK_VIEW_TITLE);
        statusIcon = (ImageView) rootView.findViewById(R.id.imgStatus);
        resultIcon = (ImageView) rootView.findViewById(R.id.imgResult);
        fwIcon = (ImageView) rootView.findViewById(R.id.imgFwUpgrade);

        deviceView = (TextView) rootView.findViewById(R.id.txtDeviceValue);
        statusView = (TextView) rootView.findViewById(R.id.txtStatusValue);
        startView = (TextView) rootView.findViewById(R.id.txtStartValue);
        endTimeView = (TextView) rootView.findViewById(R.id.txtEndValue);
        resultView = (TextView) rootView.findViewById(R.id.txtResultValue);


        SwipeRefreshLayout mView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        refreshManager = new SwipeRefreshLayoutManager(this, mView);
        // The spinner is stopped right away; `refreshTask` shows its own progress dialog instead.
        refreshManager.getmSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshManager.getmSwipeRefreshLayout().setRefreshing(false);
                refreshTask();
            }
        });

        // Until this runs, `rootView` is only inflated, not yet shown.
        setContentView(rootView);


    }

    /**
     * Any mode other than direct upgrade or maintenance is treated as a remote job.
     */
    private boolean isLocalTask() {
        return isDirectFwUpgrade() || isMaintenanceMode();
    }

    private boolean isMaintenanceMode() {
        return task.getUpgradeMode() == FirmwareJob.UpgradeMode.MAINTENANCE_MODE;
    }

    private boolean isDirectFwUpgrade() {
        return task.getUpgradeMode() == FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE;
    }

    /**
     * Runs each time the screen returns to the foreground. The receiver is registered before the
     * first redraw, the remote job is refreshed from the server, and then the code decides whether
     * to poll the device.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (allRequiredPermissionsGranted()) {
            // Pairs with the `unregisterReceiver` call in `onPause`.
            IntentFilter filter = new IntentFilter("POLL_UPDATE");
            registerReceiver(updateReceiver, filter);
            updateViews();
            AppState.appContext = this;
            // Only remote jobs are refreshed from the server here.
            if (!isLocalTask())
                requestTaskUpdate();

            // On return with `CONTINUE_POLLING`, the existing poller keeps running and only the
            // dialog is shown again.
            if (getIntent().getAction() != null && getIntent().getAction().equals(CONTINUE_POLLING)) {
                if (isPOlling) showProgress();
            }else if(isDirectFwUpgrade() && !task.isFinished() && task.getStatusCode() != 802) {
                // Starts a poll only for an unfinished direct upgrade that has not yet reached
                // 802. For example, status 801 starts one, while 802 or a finished job leads to
                // the `else` branch.
                isPOlling = true;
                refreshDeviceStatus();
            }else{
                isPOlling = false;
            }
        }
    }

    /**
     * Makes a core request to a remote server to get the current task status
     */
    private void requestTaskUpdate() {
        // The server reply arrives in `netConnectionEvent` as request 114, which dismisses the
        // progress shown here and redraws the views.
        if (task != null){
            if (task.isFinished()){
                updateViews();
            }else{
                showProgress();
                // Registers this screen with `HttpInternalService` and also passes it to `getTask`
                // as the callback.
                HttpInternalService.setNetConnectionListener(this);
                HttpService.getTask(AppState.deviceId, task, this);
            }
        }else{
            finish();
        }

    }

    /**
     * updates TaskViewScreen views based on received/current task
     */
    private void updateViews() {
        // Called from the broadcast receiver, device callbacks and network callbacks, so all view
        // changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLocalTask()) {
                    // Pads a numeric menu id to 4 digits; for example, "7" becomes "0007".
                    String taskId = fixedLengthString(task.getMenuId(), 4);
                    idView.setText(taskId);
                    // Shows only the part of the source path after its last "/".
                    String target = lastPathSegment(task.getSourcePath());
                    targetView.setText(target);
                } else {
                    fromView.setText(task.getFirmwareVersion());
                    toView.setText(task.getSourcePath());
                }

                statusIcon.setImageResource(getStatusIcon());
                resultIcon.setImageResource(getResultIcon());
                if (task.getUpgradeMode() == FirmwareJob.UpgradeMode.MAINTENANCE_MODE)
                    fwIcon.setImageResource(R.drawable.ic_maintenance_mode_24dp);
                else
                    fwIcon.setImageResource(R.drawable.ic_fw_upgrade_24dp);
                deviceView.setText(task.getDeviceAddress());
                statusView.setText(getStatusText());
                startView.setText(DeviceInfo.formatTime(task.getStartTimeMillis(), TaskViewScreen.this));
                endTimeView.setText(DeviceInfo.formatTime(task.getEndTimeMillis(), TaskViewScreen.this));

                String result = new String();

                // Holds the error message set by `manageGetFWUpgradeStatusResult`, or an empty
                // string. The three known messages are replaced with localised text, and any other
                // value is shown as it is.
                result = task.getRequestId();

                if (result.equals("Download error")) {
                    result = getString(R.string.DOWNLOADING_ERROR);
                } else if (result.equals("Firmware file error")) {
                    result = getString(R.string.FIRMWARE_FILE_ERROR);
                } else if (result.equals("File storage error")) {
                    result = getString(R.string.STORING_FILE_ERROR);
                }
                resultView.setText(result);
                // Recomputed on every redraw, so pull-to-refresh turns off once the status leaves
                // 800–802.
                isRefreshLayoutEnabled();
            }
        });
    }

    /**
     * get status display icon based on task status
     *
     * @return - resource id of icon that will be displayed
     */
    private int getStatusIcon() {
        // Local jobs show the processing icon for 800–802. Remote jobs show a wait icon for 801
        // and the processing icon for 802. Any code not listed, such as 800 for a remote job,
        // returns 0.
        if (isLocalTask()) {
            switch (task.getStatusCode()) {
                case 800:
                case 801:
                case 802:
                    return R.drawable.ic_processing_24dp;

                case 803:
                    return R.drawable.ic_check_circle_24dp;

                case 804:
                    return R.drawable.ic_error_24dp;
            }
        } else {
            switch (task.getStatusCode()) {
                case 801:
                    return R.drawable.ic_wait_24dp;

                case 802:
                    return R.drawable.ic_processing_24dp;

                case 803:
                    return R.drawable.ic_check_circle_24dp;

                case 804:
                    return R.drawable.ic_error_24dp;
            }
        }
        return 0;
    }

    /**
     * Gets result icon based on task result code
     *
     * @return - resource id of icon that will be displayed
     */
    private int getResultIcon() {
        // 820 is the success result and 821/822 are errors; `setTaskFailed`, for example, sets
        // 821. Any other code returns 0.
        switch (task.getResultCode()) {
            case 820:
                return R.drawable.ic_check_circle_24dp;

            case 821:
            case 822:
                return R.drawable.ic_error_24dp;
        }
        return 0;
    }

    /**
     * Gets status text from task description
     *
     * @return - status text
     */
    private String getStatusText() {
        // Maps description keys to localised text. An unknown or empty description gives "", as
        // after `setTaskFailed` clears the description.
        String result = "";
        if (task.getDescription().equals("NO_RESPONSE")) {
            result = getString(R.string.TASK_STATUS_NO_RESPONSE);

        } else if (task.getDescription().equals("DEVICE_STATUS_ERROR")) {
            result = getString(R.string.TASK_STATUS_DEVICE_ERROR);

        } else if (task.getDescription().equals("WAITING_ERROR_RECOVER")) {
            result = getString(R.string.TASK_STATUS_ERROR_RECOVER);

        } else if (task.getDescription().equals("WAITING_JOB_COMPLETION")) {
            result = getString(R.string.TASK_STATUS_JOB_COMPLETION);

        } else if (task.getDescription().equals("WRITING_FIRMWARE")) {
            result = getString(R.string.TASK_STATUS_WRITING_FIRMWARE);
        } else if (task.getDescription().equals("DOWNLOADING_FIRMWARE")) {
            result = getString(R.string.TASK_STATUS_DOWNLOADING_FIRMWARE);
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Stops redraws from poll broadcasts while the screen is not visible.
        unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes any progress dialog still shown when the activity is destroyed.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Turns on pull-to-refresh only for jobs still in progress (status 800, 801 or 802). Also
     * returns the chosen state. A null job disables it.
     */
    public boolean isRefreshLayoutEnabled() {
        boolean enabled = false;
        if (task != null) {
            if (task.getStatusCode() == 800
                    || task.getStatusCode() == 801
                    || task.getStatusCode() == 802) {
                enabled = true;
            }
        }
        refreshManager.getmSwipeRefreshLayout().setEnabled(enabled);
        return enabled;
    }

    /**
     * Identifies which item was clicked and executes necessary actions
     *
     * @param item - menu item that was clicked
     * @return - true if click was consumed, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Method called to request updated information about selected task
     */
    private void refreshTask() {
        // Each mode has its own refresh path: server request, device status request, or
        // maintenance action query. Any other mode does nothing.
        if (task.getUpgradeMode() == FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE) {
            requestTaskUpdate();
        } else if (task.getUpgradeMode() == FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE) {
            requestFwUpgradeStatus();
        } else if (task.getUpgradeMode() == FirmwareJob.UpgradeMode.MAINTENANCE_MODE) {
            requestDeviceInfo();
        }
    }

    /**
     * Requests information for a maintenance mode task
     */
    private void requestDeviceInfo() {
        // Asks the device for the state of a maintenance action. The reply comes back as event 111
        // in `deviceEvent`, which saves the job and dismisses the progress dialog.
        showProgress();
        DeviceManager dManager = new DeviceManager(this);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(dManager);

        // The action's XML is read from the app's private files, named by the raw source path with
        // the menu id appended.
        String fileName = task.getSourcePathRaw() + task.getMenuId();
        InputStream is = null;
        try {
            is = openFileInput(fileName);
            Vector<XmlElement> v = XmlMessageCodec.parseXml(is);

            // Only the first parsed element is sent as the action.
            XmlElement action = v.firstElement();
            BugReport rep = task.findJobFromAddress(this);

            // When the file is missing, the catch below only dismisses the progress dialog and no
            // request is sent.
            dManager.getMaintenanceModeActionStatus(rep, action);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dismissProgress();
        }
    }

    /**
     * Requests information for a direct firmware upgrade task
     */
    private void requestFwUpgradeStatus() {
        // Follows the same status mapping as `refreshFirmwareUpgradeStatus`, but registers the
        // activity as listener, so replies arrive as event 110 or 101 in the activity's
        // `deviceEvent`.
        showProgress();
        AccessLogger.getInstance().logDevice("Refreshing task.\ntask status: " + task.getStatusCode(), "DEBUG: ");
        BugReport report = task.findJobFromAddress(this);
        DeviceManager dManager = new DeviceManager(hostContext);
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(dManager);
        // Status 803 or 804 matches no branch, so no request is sent for it.
        int status = task.getStatusCode();
        if (status == 800) {
            dManager.getFirmwareUpgradeStatus(report, 1);
        } else if (status == 801) {
            dManager.getFirmwareUpgradeStatus(report, 2);
        } else if (status == 802) {
            Vector<BugReport> v = new Vector<BugReport>();
            v.add(report);
            dManager.getDeviceInfo(v);
        }
    }

    /**
     * Shows progress dialog
     */
    private void showProgress() {
        // Posted to the UI thread because `doInBackground` also calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.showProgressDialog(TaskViewScreen.this, "");
            }
        });
    }

    /**
     * Shows alert with given message
     *
     * @param msg - message to display
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog.promptMe(TaskViewScreen.this, msg, R.string.STATUS_OK_BUTTON, null);
            }
        });
    }

    /**
     * Dismisses progress dialog
     */
    private void dismissProgress() {

        // Called directly from both UI-thread code and device and network callbacks.
        Dialog.dismissProgressDialog();
    }

    /**
     * Callback that handles responses from remote server
     *
     * @param event - contains remote request result information
     */

    @Override
    public void netConnectionEvent(NetworkEvent event) {
        // Request 114 is a get-task reply and 115 a delete-task reply; other request ids are
        // ignored.
        switch (event.getRequestId()) {
            case 114: // get task request
                dismissProgress();
                switch (event.getStatusCode()) {
                    // On success, only the redraw below runs.
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_400));
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_401));
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_403));
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // A 404 for a get request removes the stored job looked up by the job's
                        // device-model value as its id.
                        TaskStore ts = TaskStore.getInstance(this);
                        ts.deleteTask(ts.getTaskById(task.getDeviceModel()));
                        showMessage(getString(R.string.TASK_CANCEL_NOT_FOUND));
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_500));
                        break;
                    default:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_701));
                        break;
                }
                // Runs after every get-task reply, whether it succeeded or failed.
                updateViews();
                break;
            case 115: // delete task request
                dismissProgress();
                switch (event.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // After a successful cancel, the job is removed locally and the screen
                        // closes once the user taps OK.
                        TaskStore ts = TaskStore.getInstance(this);
                        ts.deleteTask(task);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog.promptMe(TaskViewScreen.this, R.string.TASK_STATUS_CANCELLED,
                                        R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }
                        });
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_400));
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_401));
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_403));
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        ts = TaskStore.getInstance(this);
                        ts.deleteTask(task); // Task not found on server, delete it locally
                        showMessage(getString(R.string.TASK_CANCEL_NOT_FOUND));
                        break;
                    case HttpURLConnection.HTTP_BAD_METHOD:
                        showMessage(getString(R.string.TASK_CANCEL_NOT_ALLOWED));
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_500));
                        break;
                    default:
                        showMessage(getString(R.string.HTTP_STATUS_CODE_701));
                        break;
                }
                break;
        }
    }

    /**
     * Gets FW upgrade results and adds them to layout
     */
    private void showDetailedResults() {
        // `settings` holds the versions after the upgrade and `defaults` the versions before it.
        // The copy into a sorted map can be changed while looping over it. Rows appear only where
        // a previous version exists. Example: settings {Engine:2, Panel:5, Zeta:1} with defaults
        // {Engine:1, Zeta:0} gives Engine 1→2, then Zeta 0→1, and no Panel row.
        Map<String, String> settings = new ConcurrentSkipListMap<String, String>(task.loadSettings(hostContext));
        Map<String, String> defaults = (task.loadDefaults(hostContext));
        String[] fwArray = {"System", "Engine", "Panel"};
        String fw = new String();
        String prevVersion = new String();
        String newVersion = new String();

        // The three known parts come first, in this fixed order.
        for (String key : fwArray) {
            // settings holds the versions after the upgrade and defaults those before it.
            newVersion = settings.get(key);
            prevVersion = defaults.get(key);
            if (prevVersion != null) {
                fw = key;
                addResultRow(getFwName(fw), prevVersion, newVersion);
            }
            // Removed so the second loop lists only the remaining parts, in key order.
            settings.remove(key);
        }

        // Parts not among the three known names show under their raw key.
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            fw = entry.getKey();
            newVersion = entry.getValue();
            prevVersion = defaults.get(fw);
            if (prevVersion != null) {
                addResultRow(getFwName(fw), prevVersion, newVersion);
            }
        }
    }

    /**
     * Replaces the three known keys with localised names and returns any other key unchanged.
     */
    private String getFwName(String fw) {
        if (fw.equals("Engine")) {
            fw = getString(R.string.FW_ENGINE);
        } else if (fw.equals("System")) {
            fw = getString(R.string.FW_MAIN);
        } else if (fw.equals("Panel")) {
            fw = getString(R.string.FW_PANEL);
        }
        return fw;
    }
    /**
     * Adds result into one row in the table
     *
     * @param fwName      - firmware name
     * @param prevVersion - previous version of this firmware
     * @param newVersion  - current version of this firmware
     */
    private void addResultRow(final String fwName, final String prevVersion, final String newVersion) {
        // Each call appends one inflated row to `taskViewLinearDetailedResults`. The row is
        // dropped when the current layout has no such container.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getLayoutInflater().inflate(R.layout.fragment_detailed_result, null);
                TextView fwTextView = (TextView) view.findViewById(R.id.txtFw);
                TextView prevVersionView = (TextView) view.findViewById(R.id.txtPreviousValue);
                TextView newVersionView = (TextView) view.findViewById(R.id.txtCurrentValue);
                fwTextView.setText(fwName);
                prevVersionView.setText(prevVersion);
                newVersionView.setText(newVersion);
                // Looked up in `rootView`, not in the activity, so this also works before
                // `setContentView`.
                LinearLayout results = (LinearLayout) rootView.findViewById(R.id.taskViewLinearDetailedResults);
                if (results != null) {
                    results.addView(view);
                }
            }
        });
    }

    /**
     * Sends a task execution result to the remote server
     *
     * @param context    - current context
     * @param task       - task containing necessary details to send
     */
    public static void sendResult(Context context, FirmwareJob task) {
        // Runs `HttpService.ResultSender` with the context, the job, the device id, null and -1 as
        // its arguments.
        new HttpService.ResultSender().execute(context, task, AppState.deviceId, null, -1);

    }

    /**
     * Callback that handles responses from local device
     *
     * @param event - contains local request result information
     */
    @Override
    public void deviceEvent(DeviceEvent event) {
        // Handles replies to requests registered with this activity. Every event, including an
        // unknown type, ends with a redraw and a dismissed progress dialog.
        int type = event.getCode();
        int result = event.getValue();
        Object object = event.getData();
        TaskStore ts = TaskStore.getInstance(hostContext);
        switch (type) {
            // A device-info reply updates the job, and the version rows are added only if the job
            // is now finished.
            case 101: // device info result
                manageGetDeviceInfoResult(hostContext, result, object, task);
                // This checks the static `task`; `manageSuccessfulGetDeviceInfo` does not replace
                // it.
                if (task.isFinished())
                    showDetailedResults();
                break;

            case 110: // FW upgrade status result

                int status = result;
                task = manageGetFWUpgradeStatusResult(hostContext, task, object, status);
                break;

            case 111: // maintenance mode result
                // The reply data is treated as a status name. Status 803 then sets result 820, and
                // anything else sets 821.
                String rawResult = String.valueOf(object);
                task.setStatusFromName(rawResult);

                // Because the `else` covers every other status, an unfinished job also gets result
                // 821 here.
                if (task.getStatusCode() == 803)
                    task.setResultCode(820);
                else
                    task.setResultCode(821);

                // The same timestamp string is stored as both the result message and the end time.
                String ts1 = String.valueOf(System.currentTimeMillis());
                task.setResultMessage(ts1);
                task.setEndTimeMillis(ts1);

                // Saved before sending. The result is sent only for finished jobs whose action
                // `MModeListScreen` recognises.
                ts.saveLocalTask(task);

                if (task.isFinished() && isMaintenanceAction())
                    sendResult(hostContext, task);

                break;
        }

        updateViews();
        dismissProgress();
    }

    /**
     * Fixes the length of a string (will pad number with "0" up to specified string length)
     *
     * @param str - the string to fix the length
     * @param len - fixed length amount
     * @return - fixed length string
     */
    public static String fixedLengthString(String str, int len) {
        // Zero-pads an integer string to `len` digits and never truncates. For example, ("42", 4)
        // gives "0042", ("12345", 4) stays "12345", and ("-5", 4) gives "-005". A string that is
        // not an integer, such as "A1", is returned as it is.
        String fString;
        try {
            // A null `str` also throws `NumberFormatException` here, so null is returned
            // unchanged.
            int i = Integer.parseInt(str);
            String formatter = "%0" + len + "d";
            fString = String.format(formatter, i);
        } catch (NumberFormatException e) {
            fString = str;
        }

        return fString;
    }

    /**
     * Example: "a/b/c.bin" gives "c.bin". Because `split` drops trailing empty strings, "a/b/"
     * gives "b".
     */
    private String lastPathSegment(String sourcePath) {
        String[] i = sourcePath.split("/");
        return i[i.length - 1];
    }

    /**
     * Process results from get FW upgrade status requests
     *
     * @param context        - current context
     * @param task           - task to check
     * @param value - the data reported by the device
     * @param requestType - the reported status type
     */
    public static FirmwareJob manageGetFWUpgradeStatusResult
            (Context context, FirmwareJob task, Object value, int requestType) {
        // Turns one status reply into a new status code, description and error message. It then
        // saves the job and sends the result once the job is finished and the result is neither
        // sent nor being sent. The same object that was passed in is returned after being changed.
        int status = -1;
        String message = new String();

        // Data that is not an `Integer`, including null, is treated as a device status of -1.
        if (value != null && value instanceof Integer) {
            status = (int) value;       // Status reported by device
        } else {
            status = -1; // Fake no response
        }

        // Request types 21 and 22 are file errors and fail the job with a message. Types 1
        // (downloading) and 2 (writing) advance by device status. Type -3 can only move the job to
        // 802. Any other type fails the job.
        switch (requestType) {
            case 22:
                message = "File storage error";
                task = setTaskFailed(task);
                break;

            case 21:
                message = "Firmware file error";
                task = setTaskFailed(task);
                break;

            case 1:
                task.setDescription("DOWNLOADING_FIRMWARE");
                // Device status 1 or 2 picks the code. For any other status, such as -1, the
                // description changes but the code stays the same.
                if (status == 1)
                    task.setStatusCode(800);
                else if (status == 2)
                    task.setStatusCode(801);
                break;

            case 2:
                task.setDescription("WRITING_FIRMWARE");
                if (status == 1)
                    task.setStatusCode(801);
                else if (status == 2)
                    task.setStatusCode(802);
                break;

            case -3:
                if (status == 2)
                    task.setStatusCode(802);
                break;

            default:
                task = setTaskFailed(task);
                break;
        }
        // The message is empty unless type 21 or 22 set it, so this clears any earlier error text.
        // `updateViews` reads it back through `getRequestId`.
        task.setRequestId(message);
        TaskStore ts = TaskStore.getInstance(context);
        ts.saveLocalTask(task);
        // The result-state check stops a second send while an earlier one is in flight or already
        // done.
        FirmwareJob.ResultState resultState = task.getResultState();
        if (task.isFinished() && resultState != FirmwareJob.ResultState.RESULT_SENT
                && resultState != FirmwareJob.ResultState.SENDING_RESULT) {
            sendResult(context, task);
        }
        return task;
    }


    /**
     * Maps the status to the next device request: 800 gives status type 1, 801 gives type 2, 802
     * gives device info, and any other code sends nothing.
     */
    public static void refreshFirmwareUpgradeStatus(BugReport report, DeviceManager dManager, FirmwareJob task)  {
        int status = task.getStatusCode();
        if (status == 800) {
            dManager.getFirmwareUpgradeStatus(report, 1);
        } else if (status == 801) {
            dManager.getFirmwareUpgradeStatus(report, 2);
        } else if (status == 802) {
            Vector<BugReport> v = new Vector<BugReport>();
            v.add(report);
            dManager.getDeviceInfo(v);
        }
    }

    /**
     * Processes task result depending on requestType
     *
     * @param context     - current context
     * @param requestType - the result type to process
     * @param object      - the data received from local device
     * @param task - task to check
     */
    public static void manageGetDeviceInfoResult(Context context, int requestType, Object object, FirmwareJob task) {

        // Only result code 1000 with a non-empty report list updates the job; any other reply is
        // ignored here.
        if (requestType == 1000) {
            Vector<BugReport> reports = (Vector<BugReport>) object;
            if (!reports.isEmpty()) {
                manageSuccessfulGetDeviceInfo(context, reports, task);
            }
        }
    }

    /**
     * Updates task with new data
     *
     * @param context         - current context
     * @param uncResult - received device information
     * @param task      - task to check
     */
    public static void manageSuccessfulGetDeviceInfo(Context context, Vector<BugReport> uncResult, FirmwareJob task) {
        // Only the first report is used. The job returned by `completeTaskUpdate` is what gets
        // sent, while callers keep the reference they passed in.
        BugReport deviceInfo = uncResult.firstElement();
        TaskStore ts = TaskStore.getInstance(context);
        task = ts.completeTaskUpdate(deviceInfo, task, context);
        sendResult(context, task);
    }

    /**
     * Sets task as failed
     *
     * @param context - current context
     * @param task    - task to update
     */
    public static void manageFailedGetDeviceInfo(Context context, FirmwareJob task) {
        // Unlike `manageGetFWUpgradeStatusResult`, this sends the result without checking the
        // result state.
        task = setTaskFailed(task);
        TaskStore ts = TaskStore.getInstance(context);
        ts.saveLocalTask(task);
        sendResult(context, task);
    }

    /**
     * Changes the given job in place and returns it. Status 804 gives the error icon, the empty
     * description gives empty status text, and result 821 gives the error result icon. The end
     * time and result message come from two separate clock reads.
     */
    public static FirmwareJob setTaskFailed(FirmwareJob task) {
        task.setStatusCode(804);
        task.setDescription("");
        task.setResultCode(821);
        task.setEndTimeMillis(String.valueOf(System.currentTimeMillis()));
        task.setResultMessage(String.valueOf(System.currentTimeMillis()));
        return task;
    }

    /**
     * Validates if action is handled or not
     * @return <tt>true</tt> if MModeListScreen recognizes the task's action
     */
    private boolean isMaintenanceAction() {
        // The action is the first space-separated word of the last path segment; for example,
        // "reset counters.xml" gives "reset".
        String menuId = lastPathSegment(task.getSourcePath());

        // A segment without spaces is used whole as the action.
        String[] t = menuId.split(" ");

        String action = t[0];

        return MModeListScreen.isAction(action);
    }
}
