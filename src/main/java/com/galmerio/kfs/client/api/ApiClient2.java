package com.galmerio.kfs.client.api;

import c.b_2;
import c.d;
import c.l;

import com.galmerio.kfs.client.api.callbacks.ActionStatusListener;
import com.galmerio.kfs.client.api.callbacks.ApplyStatusListener;
import com.galmerio.kfs.client.api.callbacks.CounterListener;
import com.galmerio.kfs.client.api.callbacks.CredentialsListener;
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
import com.galmerio.kfs.client.api.callbacks.MessageProgressListener;
import com.galmerio.kfs.client.api.callbacks.NotificationHistoryListener;
import com.galmerio.kfs.client.api.callbacks.NotificationListener;
import com.galmerio.kfs.client.api.callbacks.NotificationSettingsListener;
import com.galmerio.kfs.client.api.callbacks.PasswordAssistanceListener;
import com.galmerio.kfs.client.api.callbacks.ProgressListener;
import com.galmerio.kfs.client.api.callbacks.ReportListListener;
import com.galmerio.kfs.client.api.callbacks.ReportListener;
import com.galmerio.kfs.client.api.callbacks.ResetStatusListener;
import com.galmerio.kfs.client.api.callbacks.RetrieveStatusListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioStatusListener;
import com.galmerio.kfs.client.api.callbacks.SessionInfoListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotListListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotSettingsListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotTypeListener;
import com.galmerio.kfs.client.api.callbacks.TaskCreateListener;
import com.galmerio.kfs.client.api.callbacks.TaskListSaveListener;
import com.galmerio.kfs.client.api.callbacks.TaskListUpdateListener;
import com.galmerio.kfs.client.api.callbacks.TaskListener;
import com.galmerio.kfs.client.api.callbacks.UserStatusListener;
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
 * Adapter from the callback-style service calls to the listener interfaces. Every public method
 * starts one asynchronous call and routes the outcome to exactly one of the listener's two
 * methods. Nothing here is returned or blocks, so callers learn the result only through the
 * listener.
 */
public class ApiClient2 {

    /**
     * Package-private and not final, so code in this package can swap the service after
     * construction. Each method reads it when invoked, not when the object is built.
     */
    ApiService service;

    /**
     * The service is stored as given with no null check. A null service only fails later, with a
     * NullPointerException on the first method call.
     */
    public ApiClient2(ApiService service) {
        this.service = service;
    }

    /**
     * Every method has the same two-branch shape. The response branch forwards the raw wrapper
     * whatever its status, so listeners must check success and body themselves. The failure branch
     * passes only the message text.
     */
    public void loginUser(LoginRequest request, final LoginListener listener) {
        final b_2<LoginResponse> call = service.loginUser(request);
        call.a(new d<LoginResponse>() {
            @Override
            public void a(b_2<LoginResponse> call, l<LoginResponse> response) {
                // The wrapper is passed on unchanged. An error status arrives here rather than in
                // onLoginFailure.
                listener.onLoginResponse(response);
            }

            @Override
            public void a(b_2<LoginResponse> call, Throwable t) {
                // Only the message reaches the listener; the exception and its cause are dropped.
                // Throwable.getMessage may be null, so listeners must accept a null string.
                listener.onLoginFailure(t.getMessage());
            }
        });
    }

    public void requestPasswordAssistance(IdentifierRequest identifier, final PasswordAssistanceListener listener) {
        final b_2<SimpleStatusResponse> call = service.loginPasswordAssistance(identifier);
        call.a(new d<SimpleStatusResponse>() {
            @Override
            public void a(b_2<SimpleStatusResponse> call, l<SimpleStatusResponse> response) {
                listener.onPasswordAssistanceResponse(response);
            }

            @Override
            public void a(b_2<SimpleStatusResponse> call, Throwable t) {
                listener.onPasswordAssistanceFailure(t.getMessage());
            }
        });
    }

    public void getSessionInfo(final SessionInfoListener listener) {
        final b_2<PasswordPolicyResponse> call = service.getSessionInfo();
        call.a(new d<PasswordPolicyResponse>() {
            @Override
            public void a(b_2<PasswordPolicyResponse> call, l<PasswordPolicyResponse> response) {
                listener.onSessionInfoResponse(response);
            }

            @Override
            public void a(b_2<PasswordPolicyResponse> call, Throwable t) {
                listener.onSessionInfoFailure(t.getMessage());
            }
        });
    }

    /**
     * Same service argument types as registerWithCredentials, and both report through the same
     * CredentialsListener methods. A listener shared by both calls cannot tell which one answered.
     */
    public void authenticateWithCredentials(String id, PasswordChangeRequest request, final CredentialsListener listener) {
        final b_2<ConfigStatusResponse> call = service.authenticateWithCredentials(id, request);
        call.a(new d<ConfigStatusResponse>() {

            @Override
            public void a(b_2<ConfigStatusResponse> call, l<ConfigStatusResponse> response) {
                listener.onCredentialsResponse(response);
            }

            @Override
            public void a(b_2<ConfigStatusResponse> call, Throwable t) {
                listener.onCredentialsFailure(t.getMessage());
            }
        });
    }

    public void registerWithCredentials(String id, PasswordChangeRequest request, final CredentialsListener listener) {
        final b_2<ConfigStatusResponse> call = service.registerWithCredentials(id, request);
        call.a(new d<ConfigStatusResponse>() {

            @Override
            public void a(b_2<ConfigStatusResponse> call, l<ConfigStatusResponse> response) {
                listener.onCredentialsResponse(response);
            }

            @Override
            public void a(b_2<ConfigStatusResponse> call, Throwable t) {
                listener.onCredentialsFailure(t.getMessage());
            }
        });
    }

    /**
     * Listener calls happen on whatever thread the call's dispatcher uses. Nothing here switches
     * threads, so UI updates are the listener's concern.
     */
    public void getStatus(final UserStatusListener listener) {
        final b_2<UserResponse> call = service.getStatus();
        call.a(new d<UserResponse>() {
            @Override
            public void a(b_2<UserResponse> call, l<UserResponse> response) {
                listener.onUserStatusResponse(response);
            }

            @Override
            public void a(b_2<UserResponse> call, Throwable t) {
                listener.onUserStatusFailure(t.getMessage());
            }
        });
    }

    public void fetchByRequest(UserProfile profile, final ApplyStatusListener listener) {
        final b_2<ApplyStatusResponse> call = service.fetchByRequest(profile);
        call.a(new d<ApplyStatusResponse>() {
            @Override
            public void a(b_2<ApplyStatusResponse> call, l<ApplyStatusResponse> response) {
                listener.onApplyStatusResponse(response);
            }

            @Override
            public void a(b_2<ApplyStatusResponse> call, Throwable t) {
                listener.onApplyStatusFailure(t.getMessage());
            }
        });
    }

    /**
     * Same callback pattern as the other methods; only the policy step below differs.
     */
    public void getDeviceList(final GroupsListener listener) {
        final b_2<GroupsResponse> call = service.getDeviceList();
        // the policy built here is not passed to the call
        createRetryPolicy();
        call.a(new d<GroupsResponse>() {
            @Override
            public void a(b_2<GroupsResponse> call, l<GroupsResponse> response) {
                listener.onGroupsResponse(response);
            }

            @Override
            public void a(b_2<GroupsResponse> call, Throwable t) {
                listener.onGroupsFailure(t.getMessage());
            }
        });
    }

    /**
     * Builds a fresh GroupTreeRequest2 with 2 and false on each call; no state is kept.
     */
    private GroupTreeRequest2 createRetryPolicy() {
        return new GroupTreeRequest2(2, false);
    }

    public void fetchItemById(String id, final GroupListener listener) {
        final b_2<GroupResponse> call = service.fetchItemById(id);
        call.a(new d<GroupResponse>() {
            @Override
            public void a(b_2<GroupResponse> call, l<GroupResponse> response) {
                listener.onGroupResponse(response);
            }

            @Override
            public void a(b_2<GroupResponse> call, Throwable t) {
                listener.onGroupFailure(t.getMessage());
            }
        });
    }

    public void fetchItemWithFilter(String id, GroupTreeStateRequest request, final DeviceListListener listener) {
        final b_2<DeviceListResponse> call = service.fetchItemWithFilter(id, request);
        call.a(new d<DeviceListResponse>() {
            @Override
            public void a(b_2<DeviceListResponse> call, l<DeviceListResponse> response) {
                listener.onDeviceListResponse(response);
            }

            @Override
            public void a(b_2<DeviceListResponse> call, Throwable t) {
                listener.onDeviceListFailure(t.getMessage());
            }
        });
    }

    /**
     * The index is handed to the service as given, with no range check here. Negative or
     * out-of-range values are left to the server to reject.
     */
    public void fetchItemByIndex(String id, int index, final DeviceInfoListener listener) {
        final b_2<DeviceInfo2> call = service.fetchItemByIndex(id, index);
        call.a(new d<DeviceInfo2>() {
            @Override
            public void a(b_2<DeviceInfo2> call, l<DeviceInfo2> response) {
                listener.onDeviceInfoResponse(response);
            }

            @Override
            public void a(b_2<DeviceInfo2> call, Throwable t) {
                listener.onDeviceInfoFailure(t.getMessage());
            }
        });
    }

    public void submitDocument(DeviceStatusRequest request, final DeleteStatusListener listener) {
        final b_2<DeleteStatusResponse> call = service.submitDocument(request);
        call.a(new d<DeleteStatusResponse>() {
            @Override
            public void a(b_2<DeleteStatusResponse> call, l<DeleteStatusResponse> response) {
                listener.onDeleteStatusResponse(response);
            }

            @Override
            public void a(b_2<DeleteStatusResponse> call, Throwable t) {
                listener.onDeleteStatusFailure(t.getMessage());
            }
        });
    }

    public void fetchGroup(String id, final DevicePropertiesListener listener) {
        final b_2<DevicePropertiesResponse> call = service.fetchGroup(id);
        call.a(new d<DevicePropertiesResponse>() {
            @Override
            public void a(b_2<DevicePropertiesResponse> call, l<DevicePropertiesResponse> response) {
                listener.onDevicePropertiesResponse(response);
            }

            @Override
            public void a(b_2<DevicePropertiesResponse> call, Throwable t) {
                listener.onDevicePropertiesFailure(t.getMessage());
            }
        });
    }

    public void fetchRecord(String id, final LogListener listener) {
        final b_2<LogResponse> call = service.fetchRecord(id);
        call.a(new d<LogResponse>() {
            @Override
            public void a(b_2<LogResponse> call, l<LogResponse> response) {
                listener.onLogResponse(response);
            }

            @Override
            public void a(b_2<LogResponse> call, Throwable t) {
                listener.onLogFailure(t.getMessage());
            }
        });
    }

    public void fetchEntry(String id, final CounterListener listener) {
        final b_2<CounterResponse> call = service.fetchEntry(id);
        call.a(new d<CounterResponse>() {
            @Override
            public void a(b_2<CounterResponse> call, l<CounterResponse> response) {
                listener.onCounterResponse(response);
            }

            @Override
            public void a(b_2<CounterResponse> call, Throwable t) {
                listener.onCounterFailure(t.getMessage());
            }
        });
    }

    /**
     * updateRecord and saveRecord both take an id and a TaskCountLimit and return a
     * TaskListResponse. They differ only in the service method and in which listener callback
     * fires.
     */
    public void updateRecord(String id, TaskCountLimit limit, final TaskListUpdateListener listener) {
        final b_2<TaskListResponse> call = service.updateRecord(id, limit);
        call.a(new d<TaskListResponse>() {
            @Override
            public void a(b_2<TaskListResponse> call, l<TaskListResponse> response) {
                listener.onTaskListUpdateResponse(response);
            }

            @Override
            public void a(b_2<TaskListResponse> call, Throwable t) {
                listener.onTaskListUpdateFailure(t.getMessage());
            }
        });
    }

    public void saveRecord(String id, TaskCountLimit limit, final TaskListSaveListener listener) {
        final b_2<TaskListResponse> call = service.saveRecord(id, limit);
        call.a(new d<TaskListResponse>() {
            @Override
            public void a(b_2<TaskListResponse> call, l<TaskListResponse> response) {
                listener.onTaskListSaveResponse(response);
            }

            @Override
            public void a(b_2<TaskListResponse> call, Throwable t) {
                listener.onTaskListSaveFailure(t.getMessage());
            }
        });
    }

    public void fetchDetails(String id, final TaskListener listener) {
        final b_2<TaskResponse> call = service.fetchDetails(id);
        call.a(new d<TaskResponse>() {
            @Override
            public void a(b_2<TaskResponse> call, l<TaskResponse> response) {
                listener.onTaskResponse(response);
            }

            @Override
            public void a(b_2<TaskResponse> call, Throwable t) {
                listener.onTaskFailure(t.getMessage());
            }
        });
    }

    public void uploadItem(String id, DevicePropertyRequest devicePropertyRequest, final ResetStatusListener listener) {
        final b_2<ResetStatusResponse> call = service.uploadItem(id, devicePropertyRequest);
        call.a(new d<ResetStatusResponse>() {
            @Override
            public void a(b_2<ResetStatusResponse> call, l<ResetStatusResponse> response) {
                listener.onResetStatusResponse(response);
            }

            @Override
            public void a(b_2<ResetStatusResponse> call, Throwable t) {
                listener.onResetStatusFailure(t.getMessage());
            }
        });
    }

    public void uploadBatch(String id, GroupTreeRequest request, final ReportListListener listener) {
        final b_2<ReportListResponse> call = service.uploadBatch(id, request);
        call.a(new d<ReportListResponse>() {
            @Override
            public void a(b_2<ReportListResponse> call, l<ReportListResponse> response) {
                listener.onReportListResponse(response);
            }

            @Override
            public void a(b_2<ReportListResponse> call, Throwable t) {
                listener.onReportListFailure(t.getMessage());
            }
        });
    }

    public void fetchFolder(String id, final ReportListener listener) {
        final b_2<ReportResponse> call = service.fetchFolder(id);
        call.a(new d<ReportResponse>() {
            @Override
            public void a(b_2<ReportResponse> call, l<ReportResponse> response) {
                listener.onReportResponse(response);
            }

            @Override
            public void a(b_2<ReportResponse> call, Throwable t) {
                listener.onReportFailure(t.getMessage());
            }
        });
    }

    public void fetchMedia(String id, final NotificationListener listener) {
        final b_2<NotificationResponse> call = service.fetchMedia(id);
        call.a(new d<NotificationResponse>() {
            @Override
            public void a(b_2<NotificationResponse> call, l<NotificationResponse> response) {
                listener.onNotificationResponse(response);
            }

            @Override
            public void a(b_2<NotificationResponse> call, Throwable t) {
                listener.onNotificationFailure(t.getMessage());
            }
        });
    }

    public void updateSettings(String id, GroupTreeStateRequest2 request, final NotificationSettingsListener listener) {
        final b_2<NotificationListResponse> call = service.updateSettings(id, request);
        call.a(new d<NotificationListResponse>() {
            @Override
            public void a(b_2<NotificationListResponse> call, l<NotificationListResponse> response) {
                listener.onNotificationSettingsResponse(response);
            }

            @Override
            public void a(b_2<NotificationListResponse> call, Throwable t) {
                listener.onNotificationSettingsFailure(t.getMessage());
            }
        });
    }

    public void fetchHistory(String id, final NotificationHistoryListener listener) {
        final b_2<NotificationListResponse> call = service.fetchHistory(id);
        call.a(new d<NotificationListResponse>() {
            @Override
            public void a(b_2<NotificationListResponse> call, l<NotificationListResponse> response) {
                listener.onNotificationHistoryResponse(response);
            }

            @Override
            public void a(b_2<NotificationListResponse> call, Throwable t) {
                listener.onNotificationHistoryFailure(t.getMessage());
            }
        });
    }

    public void fetchSchedule(String id, final SnapshotListListener listener) {
        final b_2<SnapshotListResponse> call = service.fetchSchedule(id);
        call.a(new d<SnapshotListResponse>() {
            @Override
            public void a(b_2<SnapshotListResponse> call, l<SnapshotListResponse> response) {
                listener.onSnapshotListResponse(response);
            }

            @Override
            public void a(b_2<SnapshotListResponse> call, Throwable t) {
                listener.onSnapshotListFailure(t.getMessage());
            }
        });
    }

    public void updateSchedule(String id, SnapshotRequest request, final ActionStatusListener listener) {
        final b_2<ActionStatusResponse> call = service.updateSchedule(id, request);
        call.a(new d<ActionStatusResponse>() {
            @Override
            public void a(b_2<ActionStatusResponse> call, l<ActionStatusResponse> response) {
                listener.onActionStatusResponse(response);
            }

            @Override
            public void a(b_2<ActionStatusResponse> call, Throwable t) {
                listener.onActionStatusFailure(t.getMessage());
            }
        });
    }

    public void fetchAttachment(String id, final ImageTextListener listener) {
        final b_2<ImageTextResponse> call = service.fetchAttachment(id);
        call.a(new d<ImageTextResponse>() {
            @Override
            public void a(b_2<ImageTextResponse> call, l<ImageTextResponse> response) {
                listener.onImageTextResponse(response);
            }

            @Override
            public void a(b_2<ImageTextResponse> call, Throwable t) {
                listener.onImageTextFailure(t.getMessage());
            }
        });
    }

    /**
     * The flag is not sent to the server. It is captured and handed back with a successful
     * response, so the caller can tell which of its own requests this result belongs to.
     */
    public void sendMessage(DeviceIdsRequest request, final boolean flag, final DevicesSnapshotListener listener) {
        final b_2<DevicesSnapshotResponse> call = service.sendMessage(request);
        call.a(new d<DevicesSnapshotResponse>() {
            @Override
            public void a(b_2<DevicesSnapshotResponse> call, l<DevicesSnapshotResponse> response) {
                listener.onDevicesSnapshotResponse(response, flag);
            }

            @Override
            public void a(b_2<DevicesSnapshotResponse> call, Throwable t) {
                // The flag is not passed on failure, so the failure callback cannot tell the two
                // cases apart.
                listener.onDevicesSnapshotFailure(t.getMessage());
            }
        });
    }

    public void fetchTicket(DeviceIdRequest request, final ScenarioListener listener) {
        final b_2<ScenarioResponse> call = service.fetchTicket(request);
        call.a(new d<ScenarioResponse>() {
            @Override
            public void a(b_2<ScenarioResponse> call, l<ScenarioResponse> response) {
                listener.onScenarioResponse(response);
            }

            @Override
            public void a(b_2<ScenarioResponse> call, Throwable t) {
                listener.onScenarioFailure(t.getMessage());
            }
        });
    }

    public void fetchProfile(String id, final ProgressListener listener) {
        final b_2<ProgressResponse> call = service.fetchProfile(id);
        call.a(new d<ProgressResponse>() {
            @Override
            public void a(b_2<ProgressResponse> call, l<ProgressResponse> response) {
                listener.onProgressResponse(response);
            }

            @Override
            public void a(b_2<ProgressResponse> call, Throwable t) {
                listener.onProgressFailure(t.getMessage());
            }
        });
    }

    public void fetchPreferences(TaskCreateRequest request, final TaskCreateListener listener) {
        final b_2<StatusResponse> call = service.fetchPreferences(request);
        call.a(new d<StatusResponse>() {
            @Override
            public void a(b_2<StatusResponse> call, l<StatusResponse> response) {
                listener.onTaskCreateResponse(response);
            }

            @Override
            public void a(b_2<StatusResponse> call, Throwable t) {
                listener.onTaskCreateFailure(t.getMessage());
            }
        });
    }

    public void fetchAllRecords(final SnapshotTypeListener listener) {
        final b_2<SnapshotTypeResponse> call = service.fetchAllRecords();
        call.a(new d<SnapshotTypeResponse>() {
            @Override
            public void a(b_2<SnapshotTypeResponse> call, l<SnapshotTypeResponse> response) {
                listener.onSnapshotTypeResponse(response);
            }

            @Override
            public void a(b_2<SnapshotTypeResponse> call, Throwable t) {
                listener.onSnapshotTypeFailure(t.getMessage());
            }
        });
    }

    /**
     * Shares RetrieveStatusListener with deleteBatch. A listener given to both receives
     * indistinguishable callbacks.
     */
    public void deleteItem(SnapshotTypeRequest request, final RetrieveStatusListener listener) {
        final b_2<RetrieveStatusResponse> call = service.deleteItem(request);
        call.a(new d<RetrieveStatusResponse>() {
            @Override
            public void a(b_2<RetrieveStatusResponse> call, l<RetrieveStatusResponse> response) {
                listener.onRetrieveStatusResponse(response);
            }

            @Override
            public void a(b_2<RetrieveStatusResponse> call, Throwable t) {
                listener.onRetrieveStatusFailure(t.getMessage());
            }
        });
    }

    public void fetchLog(String id, final SnapshotSettingsListener listener) {
        final b_2<SnapshotSettingsResponse> call = service.fetchLog(id);
        call.a(new d<SnapshotSettingsResponse>() {
            @Override
            public void a(b_2<SnapshotSettingsResponse> call, l<SnapshotSettingsResponse> response) {
                listener.onSnapshotSettingsResponse(response);
            }

            @Override
            public void a(b_2<SnapshotSettingsResponse> call, Throwable t) {
                listener.onSnapshotSettingsFailure(t.getMessage());
            }
        });
    }

    public void deleteBatch(String id, SnapshotSettingsRequest request, final RetrieveStatusListener listener) {
        final b_2<RetrieveStatusResponse> call = service.deleteBatch(id, request);
        call.a(new d<RetrieveStatusResponse>() {
            @Override
            public void a(b_2<RetrieveStatusResponse> call, l<RetrieveStatusResponse> response) {
                listener.onRetrieveStatusResponse(response);
            }

            @Override
            public void a(b_2<RetrieveStatusResponse> call, Throwable t) {
                listener.onRetrieveStatusFailure(t.getMessage());
            }
        });
    }

    public void syncItem(DeviceIdRequest2 request, final ScenarioStatusListener listener) {
        final b_2<ScenarioStatusResponse> call = service.syncItem(request);
        call.a(new d<ScenarioStatusResponse>() {
            @Override
            public void a(b_2<ScenarioStatusResponse> call, l<ScenarioStatusResponse> response) {
                listener.onScenarioStatusResponse(response);
            }

            @Override
            public void a(b_2<ScenarioStatusResponse> call, Throwable t) {
                listener.onScenarioStatusFailure(t.getMessage());
            }
        });
    }

    /**
     * The id is final so the callback can echo it back on success. This lets one listener handle
     * several concurrent requests. On failure the id is not passed.
     */
    public void fetchMessages(final String id, final MessageProgressListener listener) {
        final b_2<ProgressResponse2> call = service.fetchMessages(id);
        call.a(new d<ProgressResponse2>() {
            @Override
            public void a(b_2<ProgressResponse2> call, l<ProgressResponse2> response) {
                listener.onMessageProgressResponse(response, id);
            }

            @Override
            public void a(b_2<ProgressResponse2> call, Throwable t) {
                listener.onMessageProgressFailure(t.getMessage());
            }
        });
    }

    public void fetchDocumentsByFilter(String id, CategoryInfo categoryInfo, final FwStatusListener listener) {
        final b_2<FwStatusResponse> call = service.fetchDocumentsByFilter(id, categoryInfo);
        call.a(new d<FwStatusResponse>() {
            @Override
            public void a(b_2<FwStatusResponse> call, l<FwStatusResponse> response) {
                listener.onFwStatusResponse(response);
            }

            @Override
            public void a(b_2<FwStatusResponse> call, Throwable t) {
                listener.onFwStatusFailure(t.getMessage());
            }
        });
    }
}
