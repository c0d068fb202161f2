/*
 * Wraps each endpoint of the injected ApiService in a method that builds a Retrofit Call, enqueues
 * it and forwards the outcome to a listener supplied by the caller. Control returns to the caller
 * as soon as the request is queued, and the listener is invoked later from Retrofit's callback.
 * Every method hands the full Response wrapper to the listener's result method and reduces a
 * transport or conversion failure to the Throwable's message, so listeners never see the exception
 * object. The only shared state is the service reference, and no request data or result is kept
 * between calls.
 */
package com.galmerio.kfs.client.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.galmerio.kfs.client.api.callbacks.ActionStatusListener;
import com.galmerio.kfs.client.api.callbacks.ApplyStatusListener;
import com.galmerio.kfs.client.api.callbacks.CounterListener;
import com.galmerio.kfs.client.api.callbacks.ConfigStatusListener;
import com.galmerio.kfs.client.api.callbacks.DeleteStatusListener;
import com.galmerio.kfs.client.api.callbacks.DeviceInfoListener;
import com.galmerio.kfs.client.api.callbacks.DeviceListListener;
import com.galmerio.kfs.client.api.callbacks.DevicePropertiesListener;
import com.galmerio.kfs.client.api.callbacks.DevicesSnapshotListener;
import com.galmerio.kfs.client.api.callbacks.FwStatusListener;
import com.galmerio.kfs.client.api.callbacks.GroupListener;
import com.galmerio.kfs.client.api.callbacks.GroupsListener;
import com.galmerio.kfs.client.api.callbacks.ImageTextListener;
import com.galmerio.kfs.client.api.callbacks.LogListener;
import com.galmerio.kfs.client.api.callbacks.LoginListener;
import com.galmerio.kfs.client.api.callbacks.FileProgressListener;
import com.galmerio.kfs.client.api.callbacks.NotificationListCallback;
import com.galmerio.kfs.client.api.callbacks.NotificationListener;
import com.galmerio.kfs.client.api.callbacks.NotificationListListener;
import com.galmerio.kfs.client.api.callbacks.SimpleStatusListener;
import com.galmerio.kfs.client.api.callbacks.ProgressListener;
import com.galmerio.kfs.client.api.callbacks.ReportListListener;
import com.galmerio.kfs.client.api.callbacks.ReportListener;
import com.galmerio.kfs.client.api.callbacks.ResetStatusListener;
import com.galmerio.kfs.client.api.callbacks.RetrieveStatusListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioStatusListener;
import com.galmerio.kfs.client.api.callbacks.PasswordPolicyListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotListListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotSettingsListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotTypeListener;
import com.galmerio.kfs.client.api.callbacks.StatusListener;
import com.galmerio.kfs.client.api.callbacks.TaskListCallback;
import com.galmerio.kfs.client.api.callbacks.TaskListListener;
import com.galmerio.kfs.client.api.callbacks.TaskListener;
import com.galmerio.kfs.client.api.callbacks.UserListener;
import com.galmerio.kfs.client.model.ActionStatusResponse;
import com.galmerio.kfs.client.model.ApplyStatusResponse;
import com.galmerio.kfs.client.model.CategoryInfo;
import com.galmerio.kfs.client.model.ConfigStatusResponse;
import com.galmerio.kfs.client.model.CounterResponse;
import com.galmerio.kfs.client.model.DeleteStatusResponse;
import com.galmerio.kfs.client.model.DeviceIdRequest;
import com.galmerio.kfs.client.model.DeviceIdRequest2;
import com.galmerio.kfs.client.model.DeviceIdsRequest;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.DeviceListResponse;
import com.galmerio.kfs.client.model.DevicePropertiesResponse;
import com.galmerio.kfs.client.model.DevicePropertyRequest;
import com.galmerio.kfs.client.model.DeviceStatusRequest;
import com.galmerio.kfs.client.model.DevicesSnapshotResponse;
import com.galmerio.kfs.client.model.FwStatusResponse;
import com.galmerio.kfs.client.model.GroupResponse;
import com.galmerio.kfs.client.model.GroupTreeRequest;
import com.galmerio.kfs.client.model.GroupTreeRequest2;
import com.galmerio.kfs.client.model.GroupTreeStateRequest;
import com.galmerio.kfs.client.model.GroupTreeStateRequest2;
import com.galmerio.kfs.client.model.GroupsResponse;
import com.galmerio.kfs.client.model.IdentifierRequest;
import com.galmerio.kfs.client.model.ImageTextResponse;
import com.galmerio.kfs.client.model.LogResponse;
import com.galmerio.kfs.client.model.LoginRequest;
import com.galmerio.kfs.client.model.LoginResponse;
import com.galmerio.kfs.client.model.NotificationListResponse;
import com.galmerio.kfs.client.model.NotificationResponse;
import com.galmerio.kfs.client.model.PasswordChangeRequest;
import com.galmerio.kfs.client.model.PasswordPolicyResponse;
import com.galmerio.kfs.client.model.ProgressResponse;
import com.galmerio.kfs.client.model.ProgressResponse2;
import com.galmerio.kfs.client.model.ReportListResponse;
import com.galmerio.kfs.client.model.ReportResponse;
import com.galmerio.kfs.client.model.ResetStatusResponse;
import com.galmerio.kfs.client.model.RetrieveStatusResponse;
import com.galmerio.kfs.client.model.ScenarioResponse;
import com.galmerio.kfs.client.model.ScenarioStatusResponse;
import com.galmerio.kfs.client.model.SimpleStatusResponse;
import com.galmerio.kfs.client.model.SnapshotListResponse;
import com.galmerio.kfs.client.model.SnapshotRequest;
import com.galmerio.kfs.client.model.SnapshotSettingsRequest;
import com.galmerio.kfs.client.model.SnapshotSettingsResponse;
import com.galmerio.kfs.client.model.SnapshotTypeRequest;
import com.galmerio.kfs.client.model.SnapshotTypeResponse;
import com.galmerio.kfs.client.model.StatusResponse;
import com.galmerio.kfs.client.model.TaskCountLimit;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.model.TaskListResponse;
import com.galmerio.kfs.client.model.TaskResponse;
import com.galmerio.kfs.client.model.UserProfile;
import com.galmerio.kfs.client.model.UserResponse;

/**
 * No method reads anything left behind by another, so the methods can be called in any order and
 * any number of times. Each one creates a fresh Call, and nothing here retries, cancels or orders
 * requests. Two requests started back to back may therefore answer in either order.
 */
public class ApiClient2 {

    /**
     * Read at every request rather than copied at construction, so a null service shows up only
     * when a method runs. The NullPointerException is then thrown synchronously, before anything
     * is queued. The field is package-private and not final, so code in the same package can swap
     * the service between calls.
     */
    ApiService service;

    /**
     * Stores the reference without checking it. Every request method goes through this one
     * instance.
     */
    public ApiClient2(ApiService service) {
        this.service = service;
    }

    /**
     * Returns before the login completes, so callers must wait for the listener instead of reading
     * any result here. A null listener is not rejected up front and fails only when a callback
     * runs.
     */
    public void loginUser(LoginRequest request, final LoginListener listener) {
        // A new Call is made on each invocation because a Retrofit Call can be enqueued only once.
        // A second enqueue on the same Call throws IllegalStateException.
        final Call<LoginResponse> call = service.loginUser(request);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // The wrapper is passed on unchanged. An error status arrives here rather than in
                // onFailure.
                listener.onSuccess(response);
            }

            // Retrofit runs exactly one of onResponse and onFailure for a given Call, so the
            // listener is told once per invocation.
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Throwable.getMessage() can return null, for example for an exception built
                // without a message, so listeners may receive null here and in every other failure
                // branch.
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Sends the identifier through service.loginPasswordAssistance. onRequestError fires only when
     * Retrofit obtains no usable reply, such as on a network error or a body the converter
     * rejects.
     */
    public void requestPasswordAssistance(IdentifierRequest identifier, final SimpleStatusListener listener) {
        final Call<SimpleStatusResponse> call = service.loginPasswordAssistance(identifier);
        call.enqueue(new Callback<SimpleStatusResponse>() {
            @Override
            public void onResponse(Call<SimpleStatusResponse> call, Response<SimpleStatusResponse> response) {
                listener.onSimpleStatusResponse(response);
            }

            @Override
            public void onFailure(Call<SimpleStatusResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * Takes no arguments and calls service.fetchPasswordUpdate. The PasswordPolicyResponse wrapper
     * goes to onSuccess, and a failure message goes to onError.
     */
    public void getSessionInfo(final PasswordPolicyListener listener) {
        final Call<PasswordPolicyResponse> call = service.fetchPasswordUpdate();
        call.enqueue(new Callback<PasswordPolicyResponse>() {
            @Override
            public void onResponse(Call<PasswordPolicyResponse> call, Response<PasswordPolicyResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<PasswordPolicyResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Same service argument types as registerWithCredentials, and both report through the same
     * ConfigStatusListener methods. A listener shared by both calls cannot tell which one answered.
     */
    public void authenticateWithCredentials(String id, PasswordChangeRequest request, final ConfigStatusListener listener) {
        // Uses service.renewUserPassword, while registerWithCredentials uses
        // service.updateUserPassword. The choice of service method is the only difference between
        // the two.
        final Call<ConfigStatusResponse> call = service.renewUserPassword(id, request);
        call.enqueue(new Callback<ConfigStatusResponse>() {

            @Override
            public void onResponse(Call<ConfigStatusResponse> call, Response<ConfigStatusResponse> response) {
                listener.onConfigStatusResponse(response);
            }

            @Override
            public void onFailure(Call<ConfigStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Neither id nor request is validated here; both are passed to the service exactly as given.
     */
    public void registerWithCredentials(String id, PasswordChangeRequest request, final ConfigStatusListener listener) {
        final Call<ConfigStatusResponse> call = service.updateUserPassword(id, request);
        call.enqueue(new Callback<ConfigStatusResponse>() {

            @Override
            public void onResponse(Call<ConfigStatusResponse> call, Response<ConfigStatusResponse> response) {
                listener.onConfigStatusResponse(response);
            }

            @Override
            public void onFailure(Call<ConfigStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Calls service.fetchKfsUser with no arguments. Replies go to onUserResponse and failures go
     * to onRequestError.
     */
    public void getStatus(final UserListener listener) {
        final Call<UserResponse> call = service.fetchKfsUser();
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                listener.onUserResponse(response);
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * Sends the given UserProfile through service.updateKfsUser. The outcome arrives as an
     * ApplyStatusResponse on onSuccess, or as a message on onError.
     */
    public void fetchByRequest(UserProfile profile, final ApplyStatusListener listener) {
        final Call<ApplyStatusResponse> call = service.updateKfsUser(profile);
        call.enqueue(new Callback<ApplyStatusResponse>() {
            @Override
            public void onResponse(Call<ApplyStatusResponse> call, Response<ApplyStatusResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ApplyStatusResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Calls service.fetchGroupList, so the listener receives a GroupsResponse through
     * onGroupsResponse.
     */
    public void getDeviceList(final GroupsListener listener) {
        final Call<GroupsResponse> call = service.fetchGroupList();
        // the policy built here is not passed to the call
        createRetryPolicy();
        call.enqueue(new Callback<GroupsResponse>() {
            @Override
            public void onResponse(Call<GroupsResponse> call, Response<GroupsResponse> response) {
                listener.onGroupsResponse(response);
            }

            @Override
            public void onFailure(Call<GroupsResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    private GroupTreeRequest2 createRetryPolicy() {
        return new GroupTreeRequest2(2, false);
    }

    /**
     * Passes id to service.fetchAssignedGroup and delivers a single GroupResponse.
     */
    public void fetchItemById(String id, final GroupListener listener) {
        final Call<GroupResponse> call = service.fetchAssignedGroup(id);
        call.enqueue(new Callback<GroupResponse>() {
            @Override
            public void onResponse(Call<GroupResponse> call, Response<GroupResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<GroupResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Sends the GroupTreeStateRequest for id through service.updateKfsDevice and expects a
     * DeviceListResponse back.
     */
    public void fetchItemWithFilter(String id, GroupTreeStateRequest request, final DeviceListListener listener) {
        final Call<DeviceListResponse> call = service.updateKfsDevice(id, request);
        call.enqueue(new Callback<DeviceListResponse>() {
            @Override
            public void onResponse(Call<DeviceListResponse> call, Response<DeviceListResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<DeviceListResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * index is a plain int forwarded unchanged to service.fetchDeviceDetail. Its range is not
     * checked here, so a negative value or zero reaches the service as given.
     */
    public void fetchItemByIndex(String id, int index, final DeviceInfoListener listener) {
        final Call<DeviceInfo2> call = service.fetchDeviceDetail(id, index);
        call.enqueue(new Callback<DeviceInfo2>() {
            @Override
            public void onResponse(Call<DeviceInfo2> call, Response<DeviceInfo2> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<DeviceInfo2> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Posts the DeviceStatusRequest via service.postDeviceStatus. The reply is typed as
     * DeleteStatusResponse and reaches the listener through onDeleteStatusResponse.
     */
    public void submitDocument(DeviceStatusRequest request, final DeleteStatusListener listener) {
        final Call<DeleteStatusResponse> call = service.postDeviceStatus(request);
        call.enqueue(new Callback<DeleteStatusResponse>() {
            @Override
            public void onResponse(Call<DeleteStatusResponse> call, Response<DeleteStatusResponse> response) {
                listener.onDeleteStatusResponse(response);
            }

            @Override
            public void onFailure(Call<DeleteStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Reads through service.fetchDeviceOther into a DevicePropertiesResponse. uploadItem is the
     * matching write, sending a DevicePropertyRequest to service.updateDeviceOther.
     */
    public void fetchGroup(String id, final DevicePropertiesListener listener) {
        final Call<DevicePropertiesResponse> call = service.fetchDeviceOther(id);
        call.enqueue(new Callback<DevicePropertiesResponse>() {
            @Override
            public void onResponse(Call<DevicePropertiesResponse> call, Response<DevicePropertiesResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<DevicePropertiesResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Reads by id through service.fetchDeviceStatusLog. Replies go to onSuccess and failures to
     * onFailure.
     */
    public void fetchRecord(String id, final LogListener listener) {
        final Call<LogResponse> call = service.fetchDeviceStatusLog(id);
        call.enqueue(new Callback<LogResponse>() {
            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<LogResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Delivers the CounterResponse from service.fetchDeviceCounter for the given id.
     */
    public void fetchEntry(String id, final CounterListener listener) {
        final Call<CounterResponse> call = service.fetchDeviceCounter(id);
        call.enqueue(new Callback<CounterResponse>() {
            @Override
            public void onResponse(Call<CounterResponse> call, Response<CounterResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<CounterResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Takes the same TaskCountLimit and returns the same TaskListResponse as saveRecord. It
     * targets service.fetchGroupTaskList instead and reports through TaskListListener's onSuccess
     * and onError.
     */
    public void updateRecord(String id, TaskCountLimit limit, final TaskListListener listener) {
        final Call<TaskListResponse> call = service.fetchGroupTaskList(id, limit);
        call.enqueue(new Callback<TaskListResponse>() {
            @Override
            public void onResponse(Call<TaskListResponse> call, Response<TaskListResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<TaskListResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * The device-side counterpart of updateRecord. It calls service.fetchDeviceTaskList and
     * reports through TaskListCallback's onTaskListResponse and onFailure, so the two results
     * arrive on different listener types.
     */
    public void saveRecord(String id, TaskCountLimit limit, final TaskListCallback listener) {
        final Call<TaskListResponse> call = service.fetchDeviceTaskList(id, limit);
        call.enqueue(new Callback<TaskListResponse>() {
            @Override
            public void onResponse(Call<TaskListResponse> call, Response<TaskListResponse> response) {
                listener.onTaskListResponse(response);
            }

            @Override
            public void onFailure(Call<TaskListResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Fetches one task by id via service.fetchTask.
     */
    public void fetchDetails(String id, final TaskListener listener) {
        final Call<TaskResponse> call = service.fetchTask(id);
        call.enqueue(new Callback<TaskResponse>() {
            @Override
            public void onResponse(Call<TaskResponse> call, Response<TaskResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<TaskResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Writes the DevicePropertyRequest for id through service.updateDeviceOther. The reply is
     * typed as ResetStatusResponse and goes to onSuccess.
     */
    public void uploadItem(String id, DevicePropertyRequest devicePropertyRequest, final ResetStatusListener listener) {
        final Call<ResetStatusResponse> call = service.updateDeviceOther(id, devicePropertyRequest);
        call.enqueue(new Callback<ResetStatusResponse>() {
            @Override
            public void onResponse(Call<ResetStatusResponse> call, Response<ResetStatusResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ResetStatusResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Sends a GroupTreeRequest for id to service.fetchGroupReportList and returns a
     * ReportListResponse. fetchFolder reads a single report by id.
     */
    public void uploadBatch(String id, GroupTreeRequest request, final ReportListListener listener) {
        final Call<ReportListResponse> call = service.fetchGroupReportList(id, request);
        call.enqueue(new Callback<ReportListResponse>() {
            @Override
            public void onResponse(Call<ReportListResponse> call, Response<ReportListResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ReportListResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Reads a single ReportResponse by id through service.fetchReport.
     */
    public void fetchFolder(String id, final ReportListener listener) {
        final Call<ReportResponse> call = service.fetchReport(id);
        call.enqueue(new Callback<ReportResponse>() {
            @Override
            public void onResponse(Call<ReportResponse> call, Response<ReportResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ReportResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Reads a single notification by id. updateSettings and fetchHistory return lists instead.
     */
    public void fetchMedia(String id, final NotificationListener listener) {
        final Call<NotificationResponse> call = service.fetchNotification(id);
        call.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Asks for a group's notification list filtered by a GroupTreeStateRequest2. It shares
     * NotificationListResponse with fetchHistory but uses a different listener type, so each
     * result comes back through its own callback method.
     */
    public void updateSettings(String id, GroupTreeStateRequest2 request, final NotificationListListener listener) {
        final Call<NotificationListResponse> call = service.fetchGroupNotificationList(id, request);
        call.enqueue(new Callback<NotificationListResponse>() {
            @Override
            public void onResponse(Call<NotificationListResponse> call, Response<NotificationListResponse> response) {
                listener.onNotificationListResponse(response);
            }

            @Override
            public void onFailure(Call<NotificationListResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Reads a device's notification list by id only, with no request body or filter.
     */
    public void fetchHistory(String id, final NotificationListCallback listener) {
        final Call<NotificationListResponse> call = service.fetchDeviceNotificationList(id);
        call.enqueue(new Callback<NotificationListResponse>() {
            @Override
            public void onResponse(Call<NotificationListResponse> call, Response<NotificationListResponse> response) {
                listener.onNotificationsReceived(response);
            }

            @Override
            public void onFailure(Call<NotificationListResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * Lists snapshots for id through service.fetchDeviceSnapshots.
     */
    public void fetchSchedule(String id, final SnapshotListListener listener) {
        final Call<SnapshotListResponse> call = service.fetchDeviceSnapshots(id);
        call.enqueue(new Callback<SnapshotListResponse>() {
            @Override
            public void onResponse(Call<SnapshotListResponse> call, Response<SnapshotListResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<SnapshotListResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Sends the SnapshotRequest for id through service.updateDeviceSnapshot. The
     * ActionStatusResponse goes to onSuccess.
     */
    public void updateSchedule(String id, SnapshotRequest request, final ActionStatusListener listener) {
        final Call<ActionStatusResponse> call = service.updateDeviceSnapshot(id, request);
        call.enqueue(new Callback<ActionStatusResponse>() {
            @Override
            public void onResponse(Call<ActionStatusResponse> call, Response<ActionStatusResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ActionStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * service.viewSnapshot returns an ImageTextResponse, which is handed to onSuccess as is.
     */
    public void fetchAttachment(String id, final ImageTextListener listener) {
        final Call<ImageTextResponse> call = service.viewSnapshot(id);
        call.enqueue(new Callback<ImageTextResponse>() {
            @Override
            public void onResponse(Call<ImageTextResponse> call, Response<ImageTextResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ImageTextResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * flag is never sent to the server. It is captured by the callback so the caller can carry its
     * own context across the asynchronous gap.
     */
    public void sendMessage(DeviceIdsRequest request, final boolean flag, final DevicesSnapshotListener listener) {
        final Call<DevicesSnapshotResponse> call = service.getSnapshotTaskData(request);
        call.enqueue(new Callback<DevicesSnapshotResponse>() {
            @Override
            public void onResponse(Call<DevicesSnapshotResponse> call, Response<DevicesSnapshotResponse> response) {
                // flag is returned only on success. On failure it is dropped, because
                // onRequestError receives just the message.
                listener.onSuccess(response, flag);
            }

            @Override
            public void onFailure(Call<DevicesSnapshotResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * Starts service.requestUsbLog with a DeviceIdRequest and reports a ScenarioResponse.
     * fetchProfile reads a status through service.fetchUsbLogStatus by id.
     */
    public void fetchTicket(DeviceIdRequest request, final ScenarioListener listener) {
        final Call<ScenarioResponse> call = service.requestUsbLog(request);
        call.enqueue(new Callback<ScenarioResponse>() {
            @Override
            public void onResponse(Call<ScenarioResponse> call, Response<ScenarioResponse> response) {
                listener.onScenarioResponse(response);
            }

            @Override
            public void onFailure(Call<ScenarioResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * Each invocation is a single request. Any repeated polling has to be driven by the caller,
     * since nothing here schedules another attempt.
     */
    public void fetchProfile(String id, final ProgressListener listener) {
        final Call<ProgressResponse> call = service.fetchUsbLogStatus(id);
        call.enqueue(new Callback<ProgressResponse>() {
            @Override
            public void onResponse(Call<ProgressResponse> call, Response<ProgressResponse> response) {
                listener.onProgressResponse(response);
            }

            @Override
            public void onFailure(Call<ProgressResponse> call, Throwable t) {
                listener.onProgressError(t.getMessage());
            }
        });
    }

    /**
     * Sends the TaskCreateRequest through service.createSnapshotTask. Only a StatusResponse comes
     * back, through onSuccess.
     */
    public void fetchPreferences(TaskCreateRequest request, final StatusListener listener) {
        final Call<StatusResponse> call = service.createSnapshotTask(request);
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Reads through service.fetchSnapshotSetting with no arguments. deleteItem writes a
     * SnapshotTypeRequest back through updateSnapshotSetting.
     */
    public void fetchAllRecords(final SnapshotTypeListener listener) {
        final Call<SnapshotTypeResponse> call = service.fetchSnapshotSetting();
        call.enqueue(new Callback<SnapshotTypeResponse>() {
            @Override
            public void onResponse(Call<SnapshotTypeResponse> call, Response<SnapshotTypeResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<SnapshotTypeResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Shares RetrieveStatusListener and onRetrieveStatusResponse with deleteBatch. One listener
     * used for both calls cannot tell which request a reply answers.
     */
    public void deleteItem(SnapshotTypeRequest request, final RetrieveStatusListener listener) {
        final Call<RetrieveStatusResponse> call = service.updateSnapshotSetting(request);
        call.enqueue(new Callback<RetrieveStatusResponse>() {
            @Override
            public void onResponse(Call<RetrieveStatusResponse> call, Response<RetrieveStatusResponse> response) {
                listener.onRetrieveStatusResponse(response);
            }

            @Override
            public void onFailure(Call<RetrieveStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Reads by id through service.fetchAutomatedSnapshotSetting. Failures go to onRequestError
     * rather than onFailure.
     */
    public void fetchLog(String id, final SnapshotSettingsListener listener) {
        final Call<SnapshotSettingsResponse> call = service.fetchAutomatedSnapshotSetting(id);
        call.enqueue(new Callback<SnapshotSettingsResponse>() {
            @Override
            public void onResponse(Call<SnapshotSettingsResponse> call, Response<SnapshotSettingsResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<SnapshotSettingsResponse> call, Throwable t) {
                listener.onRequestError(t.getMessage());
            }
        });
    }

    /**
     * The per-id counterpart of deleteItem's write. It sends a SnapshotSettingsRequest to
     * service.updateAutomatedSnapshotSetting.
     */
    public void deleteBatch(String id, SnapshotSettingsRequest request, final RetrieveStatusListener listener) {
        final Call<RetrieveStatusResponse> call = service.updateAutomatedSnapshotSetting(id, request);
        call.enqueue(new Callback<RetrieveStatusResponse>() {
            @Override
            public void onResponse(Call<RetrieveStatusResponse> call, Response<RetrieveStatusResponse> response) {
                listener.onRetrieveStatusResponse(response);
            }

            @Override
            public void onFailure(Call<RetrieveStatusResponse> call, Throwable t) {
                listener.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Sends the DeviceIdRequest2 to service.retrieveSnapshot. Replies go to
     * onScenarioStatusResponse and failures to onScenarioStatusError.
     */
    public void syncItem(DeviceIdRequest2 request, final ScenarioStatusListener listener) {
        final Call<ScenarioStatusResponse> call = service.retrieveSnapshot(request);
        call.enqueue(new Callback<ScenarioStatusResponse>() {
            @Override
            public void onResponse(Call<ScenarioStatusResponse> call, Response<ScenarioStatusResponse> response) {
                listener.onScenarioStatusResponse(response);
            }

            @Override
            public void onFailure(Call<ScenarioStatusResponse> call, Throwable t) {
                listener.onScenarioStatusError(t.getMessage());
            }
        });
    }

    /**
     * id is final so the callback can capture it. It is handed back with a successful reply, so a
     * listener tracking several ids at once can match each reply to its request.
     * onFileProgressError receives only the message, without the id.
     */
    public void fetchMessages(final String id, final FileProgressListener listener) {
        final Call<ProgressResponse2> call = service.fetchSnapshotRetrieveStatus(id);
        call.enqueue(new Callback<ProgressResponse2>() {
            @Override
            public void onResponse(Call<ProgressResponse2> call, Response<ProgressResponse2> response) {
                listener.onSuccess(response, id);
            }

            @Override
            public void onFailure(Call<ProgressResponse2> call, Throwable t) {
                listener.onFileProgressError(t.getMessage());
            }
        });
    }

    /**
     * Posts the CategoryInfo for id through service.addDeviceNote and reports the FwStatusResponse
     * to onSuccess, or the failure message to onError.
     */
    public void fetchDocumentsByFilter(String id, CategoryInfo categoryInfo, final FwStatusListener listener) {
        final Call<FwStatusResponse> call = service.addDeviceNote(id, categoryInfo);
        call.enqueue(new Callback<FwStatusResponse>() {
            @Override
            public void onResponse(Call<FwStatusResponse> call, Response<FwStatusResponse> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Call<FwStatusResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }
}
