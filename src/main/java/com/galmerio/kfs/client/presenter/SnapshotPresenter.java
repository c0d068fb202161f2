package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.os.Bundle;

import retrofit2.Response;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ProgressListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioListener;
import com.galmerio.kfs.client.api.callbacks.ScenarioStatusListener;
import com.galmerio.kfs.client.api.callbacks.FileProgressListener;
import com.galmerio.kfs.client.api.callbacks.SnapshotListListener;
import com.galmerio.kfs.client.model2.TaskStatus2;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.DeviceIdRequest;
import com.galmerio.kfs.client.model.ProgressResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.ScenarioResponse;
import com.galmerio.kfs.client.model.ScenarioStatusResponse;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.client.model.SnapshotListResponse;
import com.galmerio.kfs.client.model.DeviceIdRequest2;
import com.galmerio.kfs.client.model.ProgressResponse2;
import com.galmerio.kfs.client.view.FolderView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the snapshot screen: listing, filtering, On-Demand USB Log start and end, retrieval, and
 * polling of snapshot status. Every failure path calls view.onSelectionStart so the user can pick
 * again.
 */
public class SnapshotPresenter extends SessionHandler implements FileProgressListener, ProgressListener, ScenarioListener, SnapshotListListener, ScenarioStatusListener {

    private final FolderView view;
    private ApiClient2 requestSender;
    private ApiClient apiClient;
    private final Context context;
    /**
     * Set only when a USB Log start succeeds with an id, and never cleared here, so it keeps the
     * last id seen.
     */
    private String usbLogId;
    private String scenarioId;
    private String snapshotName;

    public SnapshotPresenter(Context context, FolderView view) {
        this.context = context;
        this.view = view;

        initServices();
    }

    private void initServices() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        requestSender = new ApiClient2(apiClient.getService());
    }

    /**
     * Restores state of Presenter.
     *
     * @param savedInstanceState Bundle containing latest Presenter data.
     */
    private void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves the previous scenarioId and snapshotName in place rather than
        // clearing them.
        if (savedInstanceState != null) {
            scenarioId = savedInstanceState.getString("KEY_ID");
            snapshotName = savedInstanceState.getString("KEY_NAME");
        }
        // Display Snapshot Name
        if (snapshotName != null) {
            view.showFolderName(snapshotName);
        }
    }

    /**
     * Requests KFS for the latest list of Snapshots
     *
     * @param savedInstanceState Bundle containing Snapshot information.
     */
    public void fetchSnapshotList(Bundle savedInstanceState) {
        AccessLogger.getInstance().logServer("Getting Snapshot List...", "INFO: ");
        view.onRefreshEnd();
        restoreState(savedInstanceState);
        if (SessionHelper.checkNetworkConnected(context)) {
            // The result arrives in onSuccess or onFailure.
            requestSender.fetchSchedule(scenarioId, this);
        } else {
            // Start selection mode since retrieving Snapshot List failed
            view.onSelectionStart();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
            view.onRefreshStart();
        }
    }

    /**
     * Starts On-Demand USB Log for Snapshot
     *
     * @param savedInstanceState Bundle containing information of the Snapshot
     */
    public void startOnDemandUsbLog(Bundle savedInstanceState) {
        AccessLogger.getInstance().logServer("Starting On-Demand USB Log...", "INFO: ");
        view.onRefreshEnd();
        restoreState(savedInstanceState);
        // An empty scenarioId skips the request with no message shown to the user.
        if (scenarioId != null && !scenarioId.equals("")) {
            DeviceIdRequest body = new DeviceIdRequest(scenarioId);
            if (SessionHelper.checkNetworkConnected(context)) {
                // The result arrives in onScenarioResponse or onRequestError.
                requestSender.fetchTicket(body, this);
            } else {
                view.onSelectionStart();

                AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
                view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
            }
        }
    }

    /**
     * Ends On-Demand USB Log Status for Snapshot
     *
     * @param id Id of the USB Log
     */
    private void endUsbLog(String id) {
        AccessLogger.getInstance().logServer("Ending On-Demand USB Log...", "INFO: ");
        view.onRefreshEnd();
        if (SessionHelper.checkNetworkConnected(context)) {
            // Called again from onProgressResponse while the task is IN_PROGRESS, so this
            // is the polling step.
            requestSender.fetchProfile(id, this);
        } else {
            // Start selection mode since retrieving Ending status failed
            view.onSelectionStart();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Retrieves Scenario Item
     */
    public void retrieveSnapshot() {

        AccessLogger.getInstance().logServer("Retrieving Snapshot...", "INFO: ");
        view.onRefreshEnd();
        // A null scenarioId falls into the else branch and shows the same no-connection message as
        // a network failure.
        if (SessionHelper.checkNetworkConnected(context) && scenarioId != null) {
            DeviceIdRequest2 body = new DeviceIdRequest2();
            body.setDeviceId(scenarioId);
            requestSender.syncItem(body, this);
        } else {
            view.onSelectionStart();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Requests KFS for the status of the Snapshots
     *
     * @param scenarioId ID of the Scenario whose Snapshot Items will be checked
     */
    public void fetchSnapshotStatus(String scenarioId) {
        AccessLogger.getInstance().logServer("Getting Snapshot Status...", "INFO: ");
        view.onRefreshEnd();
        if (SessionHelper.checkNetworkConnected(context)) {
            if (scenarioId != null) {
                // The result arrives in onSuccess(Response<ProgressResponse2>, String), which may
                // call this again while IN_PROGRESS.
                requestSender.fetchMessages(scenarioId, this);
            } else {
                AccessLogger.getInstance().logServer("requestSingleSnapshotStatus method: scenarioId is null ", "ERROR: ");
                // A null id is reported with the no-connection message as well.
                view.onSelectionStart();

                view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
            }
        } else {
            // Start selection mode since Retrieved Snapshot Status failed
            view.onSelectionStart();

            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Displays the Snapshots matching the given Device and Destination Types.
     *
     * @param list        List of Snapshots before filter
     * @param deviceType  Device Type to select
     * @param destination Destination Type to select
     */
    public void filterSnapshots(List<SnapshotInfo> list, int deviceType, int destination) {
        // When no filter is submitted
        if (deviceType == 0 && destination == 0) {
            // No copy is made when neither filter is set, so the caller's list goes to the view as
            // is.
            view.appendFolderItems(list);
        } else {
            // Filter Snapshots based on Device and Destination Types
            List<SnapshotInfo> filtered = new ArrayList<>();
            for (SnapshotInfo item : list) {
                if ((item.getSnapshotType() == deviceType || deviceType == 0)
                        && (item.getRetrievalType() == destination || destination == 0)) {
                    filtered.add(item);
                }
            }

            // Display Snapshots to View
            view.appendFolderItems(filtered);
        }
    }

    /*
     *   ************************************************************************************
     *                                    CALLBACKS
     *   ************************************************************************************
     */

    /**
     * Callback upon successful response for retrieving Snapshot List from the server.
     *
     * @param response Response from the server containing status and data.
     */
    @Override
    public void onSuccess(Response<SnapshotListResponse> response) {
        // A missing body is given code 710 so it can never equal 200 and always takes the error
        // branch.
        int statusCode = response.code();
        SnapshotListResponse body = response.body();

        int errorCode;
        if (body != null) {
            errorCode = resolveErrorCode(body.getStatus());
        } else {
            errorCode = 710;
        }

        String errorMessage;
        // body is non-null here, because a null body yields 710.
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Snapshot List.", "INFO: ");
            List<SnapshotInfo> snapshotItems = new ArrayList<>();

            if (body.getSnapshots() != null) {
                snapshotItems.addAll(body.getSnapshots());
            }

            // Display list of Snapshots
            view.showFolderItems(snapshotItems);
        } else {
            ResponseStatus responseStatus;
            // If statusCode is not 200 or there is no body, the message comes from statusCode and
            // response.message(). Otherwise it comes from the server's own ResponseStatus in the body.
            if (statusCode != 200 || body == null) {
                responseStatus = new ResponseStatus();
                responseStatus.setCode(statusCode);
                responseStatus.setMessageResource(response.message());
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, responseStatus);

                AccessLogger.getInstance().logServer("Failed to get Snapshot List: " + errorMessage, "ERROR: ");
            } else {
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, body.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }

            // If session time-out, redirect to the login page.
            if (errorMessage.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showFolderPath(errorMessage);
                view.onRefreshStart();
            }
        }

        // Runs on both success and failure, after the items or the error are shown.
        view.onSelectionStart();
    }

    /**
     * Callback upon failure response for retrieving list of Snapshots Submission from the server.
     *
     * @param message Message from the failed server callback.
     */
    @Override
    public void onFailure(String message) {
        AccessLogger.getInstance().logServer("onErrorSnapshotList method: " + message, "ERROR: ");
        // Start selection mode since retrieving Snapshot List failed
        view.onSelectionStart();

        view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.onRefreshStart();
    }

    /**
     * Callback when a Snapshot is clicked
     *
     * @param item Selected Snapshot
     */
    public void openSnapshot(SnapshotInfo item) {
        // The selected item is passed to SnapshotHelper before selection mode ends.
        SnapshotHelper.getInstance().saveSnapshot(context, item);
        view.onSelectionEnd();
    }

    /**
     * Callback upon successful response for starting On-Demand USB Log from the server.
     *
     * @param response Response from the server containing status and data.
     */
    @Override
    public void onScenarioResponse(Response<ScenarioResponse> response) {
        int statusCode = response.code();
        ScenarioResponse body = response.body();

        // Same 710 rule as the list callback: a missing body always takes the error branch.
        int errorCode;
        if (body != null) {
            errorCode = resolveErrorCode(body.getStatus());
        } else {
            errorCode = 710;
        }


        String errorMessage;
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Started On-Demand USB Log.", "INFO: ");
            // A success without an id keeps any usbLogId stored from an earlier start.
            if (body.getScenarioId() != null) {
                usbLogId = body.getScenarioId();
            }
        } else {
            ResponseStatus responseStatus;
            if (statusCode != 200 || body == null) {
                responseStatus = new ResponseStatus();
                responseStatus.setCode(statusCode);
                responseStatus.setMessageResource(response.message());
                errorMessage = NotificationHelper.getErrorMessage(context, responseStatus);

                AccessLogger.getInstance().logServer("Failed to start On-Demand USB Log: " + errorMessage, "ERROR: ");
            } else {
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, body.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }

            // If session time-out, redirect to the login page.
            if (errorMessage.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))
                    || errorMessage.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showFolderPath(errorMessage);
            }
            view.onSelectionStart();
            return;
        }

        //start ending the usb log
        if (usbLogId != null) {
            endUsbLog(usbLogId);
        }
    }

    /**
     * Callback upon failure response for starting On-Demand USB Log from the server.
     *
     * @param message Message from the failed server callback.
     */
    @Override
    public void onRequestError(String message) {
        AccessLogger.getInstance().logServer("onErrorOnDemandUsbLogStart method: " + message, "ERROR: ");

        view.onSelectionStart();

        view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Callback upon successful response for retrieving End On-Demand USB Log from the server.
     *
     * @param response Response from the server containing status and data.
     */
    @Override
    public void onProgressResponse(Response<ProgressResponse> response) {
        int statusCode = response.code();
        ProgressResponse body = response.body();

        int errorCode;
        if (body != null) {
            errorCode = resolveErrorCode(body.getStatus());
        } else {
            errorCode = 710;
        }

        String errorMessage;
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Finished On-Demand USB Log End...", "INFO: ");
            // If still in progress, check for status again
            if (body.getProgressStatus() == TaskStatus2.IN_PROGRESS.getCode()) {
                endUsbLog(usbLogId);
            } else {
                // Start selection mode since Snapshot in other state
                view.onSelectionStart();

                // Any non-IN_PROGRESS status ends polling and shows its label.
                view.showFolderPath(SnapshotHelper.getTaskStatusLabel(context, body.getProgressStatus()));
            }
        } else {
            ResponseStatus responseStatus;
            if (statusCode != 200 || body == null) {
                responseStatus = new ResponseStatus();
                responseStatus.setCode(statusCode);
                responseStatus.setMessageResource(response.message());
                errorMessage = NotificationHelper.getErrorMessage(context, responseStatus);

                AccessLogger.getInstance().logServer("Failed to end On-Demand USB Log: " + errorMessage, "ERROR: ");
            } else {
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, body.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }

            // If session time-out, redirect to the login page.
            if (errorMessage.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))
                    || errorMessage.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showFolderPath(errorMessage);
            }
            view.onSelectionStart();
        }
    }

    /**
     * Callback upon failure response for retrieving End On-Demand USB Log from the server.
     *
     * @param message Message from the failed server callback.
     */
    @Override
    public void onProgressError(String message) {
        AccessLogger.getInstance().logServer("onErrorOnDemandUsbLogEnd method: " + message, "ERROR: ");
        view.onSelectionStart();

        view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Callback upon successful response for creating single Scenario from the server.
     *
     * @param response Response from the server containing status and data.
     */
    @Override
    public void onScenarioStatusResponse(Response<ScenarioStatusResponse> response) {
        int statusCode = response.code();
        ScenarioStatusResponse body = response.body();

        int errorCode;
        if (body != null) {
            errorCode = resolveErrorCode(body.getStatus());
        } else {
            errorCode = 710;
        }

        // Stays null on any error, so status polling starts only after a successful response
        // carrying a scenario id.
        String id = null;
        String errorMessage;
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Retrieved Snapshot.", "INFO: ");
            if (body.getScenarioId() != null) {
                id = body.getScenarioId();
            }
        } else {
            ResponseStatus responseStatus;
            if (statusCode != 200 || body == null) {
                responseStatus = new ResponseStatus();
                responseStatus.setCode(statusCode);
                responseStatus.setMessageResource(response.message());
                errorMessage = NotificationHelper.getErrorMessage(context, responseStatus);

                AccessLogger.getInstance().logServer("Failed to Retrieve Snapshot: " + errorMessage, "ERROR: ");
            } else {
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, body.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }

            // If session time-out, redirect to the login page.
            if (errorMessage.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))
                    || errorMessage.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showFolderPath(errorMessage);
            }
            view.onSelectionStart();
        }

        if (id != null) {
            // Starts polling of the new scenario's status.
            fetchSnapshotStatus(id);
        }
    }

    /**
     * Callback upon failure response for creating single Scenario from the server.
     *
     * @param message Message from the failed server callback.
     */
    @Override
    public void onScenarioStatusError(String message) {
        AccessLogger.getInstance().logServer("onErrorSingleCreateSnapshot method: " + message, "ERROR: ");
        view.onSelectionStart();

        view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Callback upon successful response for retrieving the status of a single Snapshot from the server.
     *
     * @param response Response from the server containing status and data.
     * @param id       Id of the selected Snapshot
     */
    @Override
    public void onSuccess(Response<ProgressResponse2> response, String id) {
        int statusCode = response.code();
        ProgressResponse2 body = response.body();

        int errorCode;
        if (body != null) {
            errorCode = resolveErrorCode(body.getStatus());
        } else {
            errorCode = 710;
        }

        String errorMessage;
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Snapshot Status.", "INFO: ");
            handleSnapshotStatus(id, body);
        } else {
            ResponseStatus responseStatus;
            if (statusCode != 200 || body == null) {
                responseStatus = new ResponseStatus();
                responseStatus.setCode(statusCode);
                responseStatus.setMessageResource(response.message());
                errorMessage = NotificationHelper.getErrorMessage(context, responseStatus);

                AccessLogger.getInstance().logServer("Failed to get Snapshot Status: " + errorMessage, "ERROR: ");
            } else {
                errorMessage = SnapshotHelper.getSnapshotErrorMessage(context, body.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }

            // If session time-out, redirect to the login page.
            if (errorMessage.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))
                    || errorMessage.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showFolderPath(errorMessage);
            }
            view.onSelectionStart();
        }
    }

    /**
     * Handles Snapshot Status returned by the server appropriately.
     *
     * @param id       Id of the selected Snapshot
     * @param response Response from the server
     */
    private void handleSnapshotStatus(String id, ProgressResponse2 response) {
        // NOT_STARTED and IN_PROGRESS ask again immediately. COMPLETED only hides the progress
        // indicator.
        switch (TaskStatus2.fromCode(response.getProgressStatus())) {
            case NOT_STARTED:
                fetchSnapshotStatus(id);
                break;
            case IN_PROGRESS:
                fetchSnapshotStatus(id);
                break;
            case COMPLETED:
                view.hideProgress();
                break;
            case FAILED:
                // Start selection mode since Retrieved Snapshot Status failed
                view.onSelectionStart();

                view.showFolderPath(context.getString(R.string.RETRIEVED_SNAPSHOT_STATUS_FAILED));
                break;
            // Codes with no listed case still re-enable selection.
            default:
                // Start selection mode since Snapshot in other state
                view.onSelectionStart();
                break;
        }
    }

    /**
     * Callback upon failure response for retrieving the status of a single Snapshot from the server.
     *
     * @param message Message from the failed server callback.
     */
    @Override
    public void onFileProgressError(String message) {
        AccessLogger.getInstance().logServer("onErrorSingleSnapshotStatus method: " + message, "ERROR: ");
        view.onSelectionStart();

        view.showFolderPath(context.getString(R.string.HTTP_STATUS_CODE_701));
    }
}
