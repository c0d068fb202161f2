/*
 * Declares the KFS server's HTTP endpoints as a Retrofit interface; ApiClient builds the
 * implementation with retrofit.create, so each method becomes a request resolved against the base
 * URL given to ApiClient. The annotations fix the verb and path. @Path values fill the braces in
 * the path, and @Query values are appended to the query string. @Body objects are serialized to
 * JSON by the Gson converter, and responses are parsed into the declared model type. Each method
 * only builds a Call; nothing is sent until the caller executes or enqueues it, and a Call runs
 * once. Requests pass through ApiClient's OkHttp client, which applies 30-second timeouts, basic
 * logging and the cookie interceptors.
 */
package com.galmerio.kfs.client.api;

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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths without a leading slash are resolved relative to the base URL's path, so the base URL
 * should end in a slash for them to join as written.
 */
public interface ApiService {
    /**
     * Like every call here, the login request goes through CookieInterceptor, so any cookies
     * already stored in AppPreferences are added as Cookie headers even on this first request.
     */
    @POST("api/kfsmobile/Account/Login")
    Call<LoginResponse>  loginUser (@Body LoginRequest loginRequest);

    /**
     * Takes no arguments; a plain GET whose response body is parsed into GroupsResponse.
     */
    @GET("api/kfsmobile/GroupList")
    Call<GroupsResponse> fetchGroupList();

    /**
     * Despite the update name, this POST returns a DeviceListResponse for the group, with the tree
     * state sent as the JSON body.
     */
    @POST("api/kfsmobile/Device/{groupId}")
    Call<DeviceListResponse> updateKfsDevice(@Path("groupId") String groupId,
                                             @Body GroupTreeStateRequest groupTreeStateRequest);

    /**
     * The argument fills the {groupId} placeholder even though its parameter is named
     * assignedGroupName; Retrofit URL-encodes path values, so spaces or slashes in a name arrive
     * escaped.
     */
    @GET("api/AssignedGroup/{groupId}")
    Call<GroupResponse> fetchAssignedGroup(@Path("groupId") String assignedGroupName);

    /**
     * The image size goes in the query string, so passing 200 requests .../Detail?imageSize=200
     * for the given device id.
     */
    @GET("api/kfsmobile/Device/{deviceId}/Detail")
    Call<DeviceInfo2> fetchDeviceDetail(@Path("deviceId") String uniqueId,
                                        @Query("imageSize") int imageSize);

    /**
     * Reads the device's other properties; the matching write at 172 uses a path without the
     * kfsmobile segment.
     */
    @GET("api/kfsmobile/Device/{deviceId}/Other")
    Call<DevicePropertiesResponse> fetchDeviceOther(@Path("deviceId") String uniqueId);


    /**
     * Like the other device reads, the device id is passed in a parameter named uniqueId and fills
     * {deviceId}.
     */
    @GET("api/kfsmobile/Device/{deviceId}/Counter")
    Call<CounterResponse> fetchDeviceCounter(@Path("deviceId") String uniqueId);

    /**
     * The TaskCountLimit body is the same type sent for group task lists at 282, and both return
     * TaskListResponse.
     */
    @POST("api/kfsmobile/TaskList/Device/{deviceId}")
    Call<TaskListResponse> fetchDeviceTaskList(@Path("deviceId") String uniqueId,
                                               @Body TaskCountLimit taskCountLimit);

    /**
     * Writes device properties and returns a ResetStatusResponse rather than the properties
     * response read at 161.
     */
    @POST("api/Device/{deviceId}/Other/Update")
    Call<ResetStatusResponse> updateDeviceOther(@Path("deviceId") String uniqueId,
                                                @Body DevicePropertyRequest updateProperty);

    //Get KfsUser Profile
    @GET("api/kfsmobile/User")
    Call<UserResponse> fetchKfsUser();


    /**
     * A GET with no parameters; the same Update/Password suffix appears under a user id in the
     * POST at 213.
     */
    @GET("api/User/Update/Password")
    Call<PasswordPolicyResponse> fetchPasswordUpdate();

    /**
     * Uses PUT on the same path that fetchKfsUser reads with GET, sending the whole UserProfile as
     * the body.
     */
    @PUT("api/kfsmobile/User")
    Call<ApplyStatusResponse> updateKfsUser(@Body UserProfile kfsUser);

    //Get Device Status Log
    @GET("api/Device/{deviceId}/Log/Status")
    Call<LogResponse> fetchDeviceStatusLog(@Path("deviceId") String uniqueId);

    //ADD Device Note
    @POST("api/Device/{deviceId}/Log/AddNote")
    Call<FwStatusResponse> addDeviceNote(@Path("deviceId") String uniqueId,
                                         @Body CategoryInfo updateCategory);


    //Get Task
    @GET("api/Task/{taskId}")
    Call<TaskResponse> fetchTask(@Path("taskId") String taskId);

    //Get Report
    @GET("api/Report/{reportId}")
    Call<ReportResponse> fetchReport(@Path("reportId") String reportId);

    //Get Notification
    @GET("api/Notification/{NotificationId}")
    Call<NotificationResponse> fetchNotification(@Path("NotificationId") String uniqueId);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL, unlike the relative paths used elsewhere.
     */
    @POST("/api/User/{userId}/RenewPassword")
    Call<ConfigStatusResponse> renewUserPassword(@Path("userId") String userId,
                                                 @Body PasswordChangeRequest request);

    /**
     * Takes the same PasswordChangeRequest body and ConfigStatusResponse result as
     * renewUserPassword, but on a relative path under Update/Password.
     */
    @POST("api/User/{userId}/Update/Password")
    Call<ConfigStatusResponse> updateUserPassword(@Path("userId") String userId,
                                                  @Body PasswordChangeRequest request);


    //Get Device Snapshot List
    @GET("api/Device/{deviceId}/Snapshot")
    Call<SnapshotListResponse> fetchDeviceSnapshots(@Path("deviceId") String deviceId);

    /**
     * Shares its path with the GET below; the POST sends new settings and the GET reads them back.
     */
    @POST("api/Device/{deviceId}/Snapshot/AutomatedSnapshotSetting")
    Call<RetrieveStatusResponse> updateAutomatedSnapshotSetting(@Path("deviceId") String deviceId,
                                                                @Body SnapshotSettingsRequest request);

    /**
     * The read side of the automated snapshot setting for one device, answered as
     * SnapshotSettingsResponse.
     */
    @GET("api/Device/{deviceId}/Snapshot/AutomatedSnapshotSetting")
    Call<SnapshotSettingsResponse> fetchAutomatedSnapshotSetting(@Path("deviceId") String deviceId);

    /**
     * Same GET/POST pairing as above, but with no device id.
     */
    @GET("api/Device/Snapshot/SnapshotSetting")
    Call<SnapshotTypeResponse> fetchSnapshotSetting();

    /**
     * Returns the same RetrieveStatusResponse type as the per-device setting update at 222.
     */
    @POST("api/Device/Snapshot/SnapshotSetting")
    Call<RetrieveStatusResponse> updateSnapshotSetting(@Body SnapshotTypeRequest request);

    /**
     * The snapshot id in the path selects the snapshot, and the SnapshotRequest body carries the
     * change.
     */
    @POST("api/Device/Snapshot/{snapshotId}")
    Call<ActionStatusResponse> updateDeviceSnapshot(@Path("snapshotId") String snapshotId,
                                                    @Body SnapshotRequest request);

    // Receive shot comment and data.
    @GET("api/Device/Snapshot/{snapshotId}/View")
    Call<ImageTextResponse> viewSnapshot(@Path("snapshotId") String snapshotId);

    /********************************** Snapshot Retrieve ***************************************/

    /**
     * Retrieve a single snapshot for a device now.
     */
    @POST("api/Device/Snapshot/Retrieve")
    Call<ScenarioStatusResponse> retrieveSnapshot(@Body DeviceIdRequest2 request);

    /**
     * Check if a single snapshot (retrieved above) has been completed yet.
     */
    @GET("api/Device/Snapshot/Retrieve/GetStatus/{scenarioId}")
    Call<ProgressResponse2> fetchSnapshotRetrieveStatus(@Path("scenarioId") String scenarioId);

    /********************************** USB Log Retrieve ***************************************/

    @POST("api/Device/Snapshot/RetrieveUSBLog")
    Call<ScenarioResponse> requestUsbLog(@Body DeviceIdRequest request);

    /**
     * Reads progress for the scenario id under RetrieveUSBLog/GetStatus, pairing with
     * requestUsbLog in the same way fetchSnapshotRetrieveStatus pairs with retrieveSnapshot.
     */
    @GET("api/Device/Snapshot/RetrieveUSBLog/GetStatus/{scenarioId}")
    Call<ProgressResponse> fetchUsbLogStatus(@Path("scenarioId") String scenarioId);

    /**
     * Has no path parameters, so everything the server needs comes from the DeviceStatusRequest
     * body.
     */
    @POST("api/Device/Status")
    Call<DeleteStatusResponse> postDeviceStatus(@Body DeviceStatusRequest request);

    /******************************** Get Devices Snapshot List *********************************/

    @POST("api/Task/Device/Snapshot/Create/GetData")
    Call<DevicesSnapshotResponse> getSnapshotTaskData(@Body DeviceIdsRequest deviceIdsRequest);

    /**
     * Posts to the parent of the GetData path used just above and returns a StatusResponse for the
     * created task.
     */
    @POST("api/Task/Device/Snapshot/Create")
    Call<StatusResponse> createSnapshotTask(@Body TaskCreateRequest taskCreateRequest);

    /************************************* Group Page ***************************************/

    @POST("api/Group/ReportList/Group/{groupId}")
    Call<ReportListResponse> fetchGroupReportList(@Path("groupId") String groupId,
                                                  @Body GroupTreeRequest request);

    /**
     * Takes the same TaskCountLimit body as the device task list at 168.
     */
    @POST("api/Group/TaskList/Group/{groupId}")
    Call<TaskListResponse> fetchGroupTaskList(@Path("groupId") String groupId,
                                              @Body TaskCountLimit request);

    /**
     * The group variant is a POST with a GroupTreeStateRequest2 body, while the device variant
     * below is a bodyless GET; both yield NotificationListResponse.
     */
    @POST("api/Group/NotificationList/Group/{groupId}")
    Call<NotificationListResponse> fetchGroupNotificationList(@Path("groupId") String groupId,
                                                              @Body GroupTreeStateRequest2 request);

    /**
     * Only the device id is sent, as a path value, with no body or query parameters.
     */
    @GET("api/Group/NotificationList/Device/{deviceId}")
    Call<NotificationListResponse> fetchDeviceNotificationList(@Path("deviceId") String deviceId);

    /**
     * Like renewUserPassword, the leading slash resolves this from the host root rather than under
     * the base URL's path.
     */
    @POST("/api/Account/PasswordAssist")
    Call<SimpleStatusResponse> loginPasswordAssistance(@Body IdentifierRequest request);
}
