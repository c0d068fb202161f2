package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.StatusListener;
import com.galmerio.kfs.client.model.StatusResponse;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.app.state.SessionHelper;

public class SnapshotRetrievalPresenter extends com.galmerio.kfs.client.base.SessionHandler implements StatusListener {
    private com.galmerio.kfs.client.view.LifecycleView view;
    private com.galmerio.kfs.client.api.ApiClient remoteClient;
    private Context context;
    private ApiClient2 service;
    
    /**
     * Constructor for SnapshotRetrievalPresenter
     * @param ctx current context
     * @param viewParam view associated with this presenter
     */
    public SnapshotRetrievalPresenter(Context ctx, com.galmerio.kfs.client.view.LifecycleView viewParam) {
        context = ctx;
        view = viewParam;
        initService();
    }
    
    /**
     * Initialize RestService
     */
    private void initService() {
        remoteClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        service = new ApiClient2(remoteClient.getService());
    }
    
    public void retrieveSnapshots(TaskCreateRequest request) {
        AccessLogger.getInstance().logServer("Retrieving Snapshots...", "INFO: ");
        view.showProgress();
        if (SessionHelper.checkNetworkConnected(context)) {
            // When the request is null, nothing is sent and the progress is hidden again.
            if (request != null) {
                service.fetchPreferences(request, this);
            } else {
                view.hideProgress();
            }
        } else {
            view.hideProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }
    
    /**
     * Rest Retrieve Snapshots Success Callback
     * @param response StatusResponse
     */
    @Override
    public void onSuccess(retrofit2.Response<StatusResponse> response) {
        int code = response.code();
        StatusResponse data = response.body();
        // A null body counts as status 710. HTTP 200 with a body error takes its message from the
        // body's status, and any other response builds its message from the code and
        // response.message().
        int status = data != null ? resolveErrorCode(data.getStatus()) : 710;
        if (status == 200) {
            AccessLogger.getInstance().logServer("Retrieved Snapshots.", "INFO: ");
            view.onRefresh();
        } else {
            String message;
            if (code == 200 && data != null){
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context,data.getStatus());
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            } else {
                ResponseStatus errorStatus = new ResponseStatus();
                errorStatus.setCode(code);
                errorStatus.setMessageResource(response.message());
                message = com.galmerio.kfs.client.display.SnapshotHelper.getSnapshotErrorMessage(context, errorStatus);
                AccessLogger.getInstance().logServer("Failed to Retrieve Snapshots: " + message, "ERROR: ");
            }
            // The 401 check compares localized message text, so a change to that string resource
            // would stop the redirect to login.
            if (message.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showTitle(message);
            }
        }
        // Called on every path, after the refresh or the error has been shown.
        view.hideProgress();
    }
    
    /**
     * Rest Retrieve Snapshots Failure Callback
     * @param error the error message
     */
    @Override
    public void onError(String error) {
        AccessLogger.getInstance().logServer("onErrorMultipleCreateSnapshot method: " + error, "ERROR: ");
        view.hideProgress();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
}
