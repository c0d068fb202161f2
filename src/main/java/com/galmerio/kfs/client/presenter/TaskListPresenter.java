/*
 * Fetches the task list for a group or a single device from the server and hands it to the view,
 * then filters or opens what the view holds. loadTaskList first runs readArguments, which fills
 * the groupId, isGroup and groupName fields from the fragment's arguments or from saved groups.
 * Those fields then decide which request is sent, and isGroup is passed back with every setEntries
 * and addEntries call. Group requests go through updateRecord and device requests through
 * saveRecord, with this presenter as the callback for both. Every response callback calls
 * view.onRefresh, and an error message equal to the GET 401 string sends the user to login instead
 * of being shown.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.TaskListCallback;
import com.galmerio.kfs.client.api.callbacks.TaskListListener;
import com.galmerio.kfs.client.model2.ChildGroupScope;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.TaskDisplayHelper;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.TaskCountLimit;
import com.galmerio.kfs.client.model.TaskListResponse;
import com.galmerio.kfs.client.model.TaskSummary;
import com.galmerio.kfs.client.ui.activities.SearchTaskStatusListActivity;
import com.galmerio.kfs.client.ui.device.TaskListHost;
import com.galmerio.kfs.client.view.EntryPageView;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and filters the task list of a group or a device.
 */
public class TaskListPresenter extends SessionHandler
        implements TaskListCallback, TaskListListener {

    private Context context;
    /**
     * Written only by readArguments and false until then, so filterTasks called before any load
     * passes false to addEntries.
     */
    private boolean isGroup;
    /**
     * A null or empty value here makes loadTaskList skip the request and show an empty list.
     */
    private String groupId;
    private String groupName;
    private ApiClient2 taskRequester;

    private ApiClient serviceClient;
    private EntryPageView view;

    /**
     * Supplies the arguments Bundle that is read again on every loadTaskList call.
     */
    private TaskListHost fragment;

    /**
     * Class constructor
     * @param context   context
     * @param delegate  callback handler
     * @param fragment  entry callback handler
     */
    public TaskListPresenter(final Context context, final EntryPageView delegate,
                             final TaskListHost fragment) {
        this.context = context;
        this.view = delegate;
        this.fragment = fragment;

        this.initServices();
    }

    /**
     * Initializes services.
     */
    private void initServices() {
        this.serviceClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        this.taskRequester = new ApiClient2(this.serviceClient.getService());
    }

    /**
     * Arguments are re-read on each call, so a changed Bundle or saved group takes effect on the
     * next load. With no network nothing is sent, and the list is hidden behind the no-connection
     * message.
     */
    public void loadTaskList() {
        view.showProgress();
        readArguments(fragment.getArguments());

        if (SessionHelper.checkNetworkConnected(context)) {
            // Reached only when the network check passed. Setting an empty list with the current
            // isGroup keeps the view consistent without sending a request.
            if (groupId == null || groupId.isEmpty()) {
                AccessLogger.getInstance().logServer("Group ID is null or empty maybe incomplete procedure for moving user to other group...",
                        "INFO: ");

                view.onRefresh();
                view.setEntries(new ArrayList<>(), isGroup);
                return;
            }

            final TaskCountLimit taskLimit;

            if (this.isGroup) {
                AccessLogger.getInstance().logServer("Getting Group Task List...",
                        "INFO: ");
                // Both requests pass 100 to TaskCountLimit; only the group request adds the
                // INCLUDE_ALL_CHILD_GROUP scope code.
                taskLimit = new TaskCountLimit(ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.getCode(),
                        100);
                taskRequester.updateRecord(groupId, taskLimit, this);
            } else {
                AccessLogger.getInstance().logServer("Getting Device Task List...",
                        "INFO: ");
                taskLimit = new TaskCountLimit(100);
                // Device lists go through saveRecord and answer in onTaskListResponse or
                // onFailure.
                taskRequester.saveRecord(groupId, taskLimit, this);
            }
        } else {
            view.onRefresh();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
            view.hideTaskList();
        }
    }

    /**
     * Picks the target in a fixed order. A non-null Bundle wins even if its keys are missing, in
     * which case getString yields null and getBoolean false. Otherwise the saved group is used, or
     * failing that the last group, and both are treated as groups. The title is updated only when
     * a name was found.
     */
    private void readArguments(final Bundle args) {
        final GroupNode group = GroupPrefs.getInstance().loadGroup(context);

        if (args != null) {
            this.groupId = args.getString("KEY_ID");
            this.isGroup = args.getBoolean("KEY_IS_GROUP");
            this.groupName = args.getString("KEY_NAME");
        } else if (group != null) {
            this.groupId = group.getKey();
            this.isGroup = true;
            this.groupName = group.getLabel();
        } else {
            final GroupNode node = GroupPrefs.getInstance().loadLastGroup(context);
            this.groupId = node.getKey();
            this.groupName = node.getLabel();
            this.isGroup = true;
        }

        if (groupName != null) {
            view.showTitle(groupName);
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<TaskListResponse> response) {
        final int codeRetrofit = response.code();
        final TaskListResponse taskListResponse = response.body();

        // The status inside the body decides success through resolveErrorCode. A missing body
        // counts as 710, which ends in the generic no-connection message.
        final int errorCode = (taskListResponse != null)
                ? resolveErrorCode(taskListResponse.getStatus()) : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Group Task List.",
                    "INFO: ");

            final List<TaskSummary> tasks = new ArrayList<>();
            tasks.addAll(taskListResponse.getTasks());
            view.setEntries(tasks, isGroup);
        } else {
            String statusMsg;

            // When the HTTP code is not 200 or there is no body, a status is built from the HTTP
            // code so getErrorMessage can map it. For example, HTTP 401 with no body gives
            // errorCode 710 but status code 401, which yields the GET 401 string and the login
            // redirect.
            if (codeRetrofit != 200 || taskListResponse == null) {
                final ResponseStatus mRespStatus = new ResponseStatus();
                mRespStatus.setCode(codeRetrofit);
                mRespStatus.setMessageResource(response.message());
                statusMsg = getErrorMessage(mRespStatus);
                AccessLogger.getInstance().logServer("Failed to get Group Task List: " +
                        statusMsg, "ERROR: ");
            } else {
                statusMsg = getErrorMessage(taskListResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + statusMsg,
                        "ERROR: ");
            }

            // The 401 case is detected by comparing message text against the GET 401 string that
            // getErrorMessage returns.
            if (statusMsg.equals(context.
                    getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showMessage(statusMsg);
                view.hideTaskList();
            }
        }

        // Runs after success and after errors alike, including after the login redirect.
        view.onRefresh();
    }

    /**
     * Resolves the error message in the error code.
     * @param status {@link ResponseStatus} object
     * @return error message
     */
    private String getErrorMessage(final ResponseStatus status) {
        // Maps 400, 401, 403, 404 and 500 to their own strings; any other code, such as 710, gets
        // the no-connection string.
        final int code = status.getCode();

        // Check response code
        if (code == 400) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }

        if (code == 401) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        }

        if (code == 403) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_403);
        }

        if (code == 404) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        }

        if (code == 500) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        }

        return context.getString(R.string.HTTP_STATUS_CODE_701);
    }


    @Override
    public void onError(String error) {
        // Transport failure path: ends the refresh and hides the list behind the no-connection
        // message without calling setEntries.
        AccessLogger.getInstance().logServer("onErrorGetGroupTaskList method: " + error,
                "ERROR: ");
        view.onRefresh();
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.hideTaskList();
    }

    @Override
    public void onTaskListResponse(retrofit2.Response<TaskListResponse> response) {
        final int codeRetrofit = response.code();
        final TaskListResponse taskListResponse = response.body();

        // Unlike onSuccess, the code is read straight from the status's getCode rather than
        // through resolveErrorCode, so here only a status code of exactly 200 counts as success.
        final int errorCode = (taskListResponse != null)
                ? taskListResponse.getStatus().getCode() : 710;

        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Device Task List.",
                    "INFO: ");

            final List<TaskSummary> tasks = new ArrayList<>();
            tasks.addAll(taskListResponse.getTasks());
            view.setEntries(tasks, isGroup);
        } else {
            String statusMsg;

            if (codeRetrofit != 200 || taskListResponse == null) {
                final ResponseStatus mRespStatus = new ResponseStatus();
                mRespStatus.setCode(codeRetrofit);
                mRespStatus.setMessageResource(response.message());
                statusMsg = getErrorMessage(mRespStatus);
                AccessLogger.getInstance().logServer("Failed to get Device Task List: " +
                        statusMsg, "ERROR: ");
            } else {
                statusMsg = getErrorMessage(taskListResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + statusMsg,
                        "ERROR: ");
            }

            if (statusMsg.equals(context.
                    getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showMessage(statusMsg);
                view.hideTaskList();
            }
        }

        view.onRefresh();
    }

    @Override
    public void onFailure(String error) {
        AccessLogger.getInstance().logServer("onErrorGetDeviceTaskList method: " + error,
                "ERROR: ");
        view.onRefresh();
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.hideTaskList();
    }

    /**
     * Filter the entries by their task type and task status.
     * @param taskType    task type, or -1 for any type
     * @param taskStatus  task status, or -1 for any status
     * @param entries     {@link List} object of {@link TaskSummary} objects
     */
    public void filterTasks(final int taskType, final int taskStatus,
                            final List<TaskSummary> entries) {
        final List<TaskSummary> filterEntries = new ArrayList<>();

        // Filter Search Task Result
        for (final TaskSummary node : entries) {
            // A -1 argument acts as a wildcard. A node is kept when its type equals taskType or
            // taskType is -1, and its status equals taskStatus or taskStatus is -1. For example,
            // taskType 2 with taskStatus -1 keeps every type-2 entry whatever its status.
            if (node.getTaskType() == taskType && node.getTaskStatus() == taskStatus) {
                filterEntries.add(node);
            } else if (node.getTaskType() == taskType && taskStatus == -1) {
                filterEntries.add(node);
            } else if (taskType == -1 && taskStatus == node.getTaskStatus()) {
                filterEntries.add(node);
            } else if (taskType == -1 && taskStatus == -1) {
                filterEntries.add(node);
            }
        }

        // The input list is left unchanged; only the filtered copy reaches the view.
        view.addEntries(filterEntries, isGroup);
    }

    /**
     * Stores the tasks and starts the
     * {@link SearchTaskStatusListActivity}.
     * @param tasks {@link List} object of {@link TaskSummary} objects
     */
    public void openTaskList(final List<TaskSummary> tasks) {
        // The tasks travel through TaskDisplayHelper rather than the Intent, which carries no
        // extras.
        TaskDisplayHelper.getInstance().saveTasks(context, tasks);
        final Intent intent = new Intent(context, SearchTaskStatusListActivity.class);
        context.startActivity(intent);
    }
}
