/*
 * Shows and edits the description of the snapshot held by SnapshotHelper. The constructor loads
 * that snapshot and builds an ApiClient2. loadSnapshotDescription only copies the snapshot's
 * description into the view, while updateSnapshotDescription sends a SnapshotRequest with the new
 * text under the snapshot's id. On success the current snapshot is re-read from preferences and
 * saved through SnapshotHelper, and the view is refreshed. On failure the mapped message is shown
 * as a title, or the user is sent to login on the 401 text.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ActionStatusListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.ActionStatusResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.client.model.SnapshotProperty;
import com.galmerio.kfs.client.model.SnapshotRequest;
import com.galmerio.kfs.client.view.SimpleStatusView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

public class SnapshotDescriptionPresenter extends SessionHandler
        implements ActionStatusListener
{
    private Context context;
    private SimpleStatusView view;
    /**
     * Loaded once in the constructor; its id addresses the update request.
     */
    private SnapshotInfo snapshot;
    private ApiClient2 apiClient;

    public SnapshotDescriptionPresenter(SimpleStatusView aView,
                                        Context aContext)
    {
        view = aView;
        context = aContext;
        // May be null, which loadSnapshotDescription checks for.
        snapshot = SnapshotHelper.getInstance().loadSnapshot(aContext);
        initClient();
    }

    private void initClient()
    {
        String baseUrl = AppPreferences.getKfsBaseUrl(context);
        ApiClient client = ApiClient.getInstance(baseUrl, context);
        apiClient = new ApiClient2(client.getService());
    }

    public void loadSnapshotDescription()
    {
        // With no stored snapshot the view is left unchanged.
        if (snapshot != null)
        {
            String description = snapshot.getDescription();
            view.showMessage(description);
        }
    }

    public void updateSnapshotDescription(String value)
    {
        AccessLogger.getInstance().logServer("Updating Snapshot description...", "INFO: ");
        view.showLoadingDialog();
        if (SessionHelper.checkNetworkConnected(context))
        {
            // Only the description is set on the property sent in the request.
            SnapshotProperty properties = new SnapshotProperty();
            properties.setDescription(value);

            SnapshotRequest request = new SnapshotRequest();
            request.setSnapshotProperty(properties);

            // Sent under the id of the snapshot loaded at construction; the reply arrives later in
            // onSuccess or onFailure.
            apiClient.updateSchedule(snapshot.getSnapshotId(), request, this);
        } else
        {
            view.hideLoadingDialog();
            view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onFailure(String error)
    {
        view.hideLoadingDialog();
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(error, "ERROR: ");
    }

    @Override
    public void onSuccess(retrofit2.Response<ActionStatusResponse> result)
    {
        int code = result.code();
        ActionStatusResponse response = result.body();
        // 710 when the response has no body
        int kfsCode = response != null ? resolveErrorCode(response.getStatus()) : 710;
        if (kfsCode == 200)
        {
            AccessLogger.getInstance().logServer("Successfully updated the Snapshot description.", "INFO: ");
            // The stored current-snapshot JSON is parsed and saved again through SnapshotHelper
            // before the view refreshes.
            String json = AppPreferences.getKfsCurrentSnapshot(context);
            // This local shadows the snapshot field, which keeps the value loaded in the
            // constructor.
            SnapshotInfo snapshot = SnapshotHelper.getInstance().parseSnapshot(context, json);
            SnapshotHelper.getInstance().saveSnapshot(context, snapshot);
            // hideLoadingDialog is called in each branch here instead of once at the end.
            view.hideLoadingDialog();
            view.onRefresh();
        } else
        {
            String errorMessage;
            // A bad transport code or a missing body takes the transport code, so a transport 400
            // is matched against the text of result.message().
            if (code != 200 || response == null)
            {
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(result.message());
                errorMessage = getErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to update the Snapshot description: " + errorMessage, "ERROR: ");
            } else
            {
                errorMessage = getErrorMessage(response.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }
            if (errorMessage.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401)))
            {
                redirectToLogin(context);
            } else
            {
                view.showTitle(errorMessage);
            }
            view.hideLoadingDialog();
        }
    }

    /**
     * Differs from the other presenters only at 400, where the status's message text picks between
     * two strings.
     */
    private String getErrorMessage(ResponseStatus status)
    {
        int code = status.getCode();
        String message = status.getMessageResource();
        String errorMessage = "";
        if (code == 400)
        {
            errorMessage = getEditErrorMessage(message);
        } else if (code == 401)
        {
            errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (code == 403)
        {
            errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (code == 404)
        {
            errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        } else if (code == 500)
        {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else
        {
            errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    private String getEditErrorMessage(String message)
    {
        String errorMessage = "";
        // Only the exact text "Last admin cannot be edited" gives the 400_EDIT string; any other
        // text gives the generic 400 message. The message must be non-null here.
        if (message.equals("Last admin cannot be edited"))
        {
            errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_400_EDIT);
        } else
        {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }
        return errorMessage;
    }
}
