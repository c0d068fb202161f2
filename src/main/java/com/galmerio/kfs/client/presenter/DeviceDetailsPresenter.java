/*
 * Loads one device's details by id and index through ApiClient2 and spreads the result over a
 * DetailView. loadDeviceDetails shows a spinner. When offline it reports that at once; otherwise
 * it starts the request with this presenter as the DeviceInfoListener, so the answer comes back in
 * onSuccess or onError. onSuccess checks the body status, splits the device properties into parts
 * and hands each part to a small show method that writes only non-null values into the view. On
 * failure the transport or body code becomes a localized message, and the 401 message sends the
 * user to login instead.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.DeviceInfoListener;
import com.galmerio.kfs.client.model2.DeviceStatus;
import com.galmerio.kfs.client.model2.TonerColor;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceDetail;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.DetailView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.util.BitmapUtils;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the main details of one device and fills a detail view; every path calls view.hideProgress
 * once the spinner started by loadDeviceDetails is no longer needed.
 */
public class DeviceDetailsPresenter extends SessionHandler
        implements DeviceInfoListener
{
    /**
     * Used for string resources, the network check, preferences and the login redirect.
     */
    private Context context;
    private DetailView view;
    /**
     * Kept only so initClient can build deviceService from its service.
     */
    private ApiClient apiClient;
    /**
     * Issues the device request; set once in the constructor through initClient.
     */
    private ApiClient2 deviceService;

    public DeviceDetailsPresenter(DetailView aView,
                                  Context aContext)
    {
        view = aView;
        context = aContext;
        // Must run in the constructor, because loadDeviceDetails uses deviceService without a null
        // check.
        initClient();
    }

    private void initClient()
    {
        // The server address is read from stored preferences once, at construction, so a later
        // change is not seen by this presenter.
        String baseUrl = AppPreferences.getKfsBaseUrl(context);
        apiClient = ApiClient.getInstance(baseUrl, context);
        deviceService = new ApiClient2(apiClient.getService());
    }

    public void loadDeviceDetails(String deviceId,
                                  int deviceIndex)
    {
        AccessLogger.getInstance().logServer("Getting Device Details...", "INFO: ");
        // The spinner is shown before the network check, so the offline branch has to hide it
        // again.
        view.showProgress();
        if (SessionHelper.checkNetworkConnected(context))
        {
            // Asynchronous: this presenter is the listener, and the reply arrives later in
            // onSuccess or onError.
            deviceService.fetchItemByIndex(deviceId, deviceIndex, this);
        } else
        {
            view.hideProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            // Offline gets the same HTTP_STATUS_CODE_701 message that onError and unknown codes
            // use.
            view.showExtra(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<DeviceInfo2> result)
    {
        // Transport HTTP status; it is used only to pick the error message, never to decide
        // success.
        int code = result.code();
        DeviceInfo2 response = result.body();
        // 710 when the response has no body
        int kfsCode = response != null ? resolveErrorCode(response.getStatus()) : 710;

        // Success needs the body status to resolve to 200, so a transport 200 with a null body
        // (710) still goes to the error branch.
        if (kfsCode == 200)
        {
            AccessLogger.getInstance().logServer("Received Device Details.", "INFO: ");

            // A success status without properties is reported as an internal server error and
            // returns early, so hideProgress is called here rather than at the end.
            DeviceDetail properties = response.getProperties();
            if (properties == null)
            {
                view.hideProgress();
                AccessLogger.getInstance().logServer("Properties on response is null", "ERROR: ");
                view.showExtra(context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR));
                return;
            }

            // All parts are read before any view call; each may be null, and every show method
            // below skips a null part.
            DeviceDetail.ModelInfo infoA = properties.getManufacturerModelName();
            List<DeviceDetail.StatusItem> infoF = properties.getStatus();
            String infoB = properties.getDeviceImage();
            String infoC = properties.getAssetNumber();
            List<DeviceDetail.DeviceOption> infoD = properties.getOptions();
            // options whose name contains "Table" are not listed
            List<DeviceDetail.DeviceOption> removeList = new ArrayList<DeviceDetail.DeviceOption>();
            // Collected first and removed afterwards, because removing from infoD inside the
            // for-each loop would throw ConcurrentModificationException; a null option name would
            // throw here.
            for (DeviceDetail.DeviceOption option : infoD != null ? infoD : removeList)
            {
                // The match is case-sensitive: "Side Table Unit" is dropped, while "side table" is
                // kept.
                if (option.getOptionName().contains("Table"))
                {
                    removeList.add(option);
                }
            }
            if (infoD != null)
            {
                // A null options list skips the filter and is passed on as null, which showTables
                // ignores.
                infoD.removeAll(removeList);
            }
            DeviceDetail.FirmwareInfo infoE = properties.getFirmwares();
            List<DeviceDetail.TonerInfo> infoG = properties.getToners();
            DeviceDetail.NetworkInfo2 infoH = properties.getNetwork();
            long lastConnection = properties.getLastConnectionTime();
            long lastReconnection = properties.getLastReconnectionTime();

            // infoF, the status list, is used twice: here for the icon, title and detail text, and
            // last for the connected or disconnected time.
            showGeneralInfo(infoA);
            showConnectionIcon(infoF);
            showImage(infoB);
            showModelName(infoC);
            showTables(infoD);
            showSupplies(infoE);
            showInkLevels(infoG);
            showNetwork(infoH);
            showConnectionStatus(infoF, lastReconnection, lastConnection);
        } else
        {
            String errorMessage;
            // A non-200 transport code wins; its message is built from that code and result.message().
            if (code != 200 || response == null)
            {
                // Example: transport 200 with a null body arrives here with code 200, and
                // getErrorMessage has no case for 200, so it returns the 701 message.
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(result.message());
                errorMessage = getErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to get Device Details: " + errorMessage, "ERROR: ");
            } else
            {
                // Transport was 200 and a body exists, so the body's own status code picks the
                // message.
                errorMessage = getErrorMessage(response.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }
            // A 401 from either source leads to login instead of a shown message; it is detected
            // by comparing the mapped text with the 401 resource string.
            if (errorMessage.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401)))
            {
                redirectToLogin(context);
            }
            else
            {
                view.showExtra(errorMessage);
            }
        }
        // Reached after both success and error, including after redirectToLogin.
        view.hideProgress();
    }

    /**
     * The first status item picks the timestamp: any status other than OFFLINE shows the
     * reconnection time as connected-on, and OFFLINE shows the connection time as disconnected-on;
     * an empty list shows nothing.
     */
    private void showConnectionStatus(List<DeviceDetail.StatusItem> status, long reconnectionTime, long connectionTime)
    {
        DeviceDetail.StatusItem statusItem = null;
        if (status != null && !status.isEmpty())
        {
            statusItem = status.get(0);
            // A null first item shows no time; later items in the list are never looked at.
            if (statusItem != null)
            {
                DeviceStatus connectionStatus = DeviceStatus.fromCode(statusItem.getStatusType());
                if (connectionStatus != DeviceStatus.OFFLINE)
                {
                    showConnectedOn(reconnectionTime);
                } else
                {
                    showDisconnectedOn(connectionTime);
                }
            }
        }
    }

    private void showConnectedOn(long time)
    {
        // A time of 0 is treated as unknown and leaves the connection status untouched.
        if (time != 0)
        {
            // The long is passed to formatTimestamp as its decimal string; the label and the
            // formatted time are joined with one space.
            String timeText = DeviceInfo.formatTimestamp(String.valueOf(time));
            String result = context.getString(R.string.DEVICE_DETAILS_CONNECTED_ON) + " " + timeText;
            view.setConnectionStatus(result);
        }
    }

    private void showDisconnectedOn(long time)
    {
        if (time != 0)
        {
            String timeText = DeviceInfo.formatTimestamp(String.valueOf(time));
            String result = context.getString(R.string.DEVICE_DETAILS_DISCONNECTED_ON) + " " + timeText;
            view.setConnectionStatus(result);
        }
    }

    private void showInkLevels(List<DeviceDetail.TonerInfo> info)
    {
        // A null toner list shows nothing; otherwise each toner is routed by color in
        // showTonerLevels.
        if (info != null)
        {
            showTonerLevels(info);
        }
    }

    private void showTables(List<DeviceDetail.DeviceOption> options)
    {
        if (options != null)
        {
            // Receives the options list after onSuccess has removed the entries whose name
            // contains "Table".
            view.showEntries(options);
        }
    }

    private void showModelName(String modelName)
    {
        if (modelName != null)
        {
            // onSuccess calls this with the asset number, which reaches the view through showSize.
            view.showSize(modelName);
        }
    }

    private void showImage(String imageBase64)
    {
        if (imageBase64 != null)
        {
            // The image arrives as a base64 string and is decoded to a Bitmap before it reaches
            // the view.
            Bitmap bitmap = BitmapUtils.decodeBase64(imageBase64);
            view.showBitmap(bitmap);
        }
    }

    /**
     * Uses only the first status item; unlike showConnectionStatus, a null first item is not
     * checked here, and an empty list shows nothing.
     */
    private void showConnectionIcon(List<DeviceDetail.StatusItem> status)
    {
        DeviceDetail.StatusItem statusItem;
        if (status != null && !status.isEmpty())
        {
            statusItem = status.get(0);
            // Icon and title both come from the same status type; the detail text is passed
            // through lookupLocalized and then shown with showDate.
            Drawable icon = DeviceStatusHelper.getStatusIcon(statusItem.getStatusType(), context);
            String title = DeviceStatusHelper.getStatusText(statusItem.getStatusType(), context);
            String statusDetail = statusItem.getStatusDetail();
            String summary = DeviceStatusHelper.lookupLocalized(statusDetail, context);
            view.showIcon(title, icon);
            view.showDate(summary);
        }
    }

    private void showNetwork(DeviceDetail.NetworkInfo2 network)
    {
        if (network != null)
        {
            // IP and MAC are set independently, so a missing one leaves only its own view field
            // untouched.
            String ipAddress = network.getIpAddress();
            if (ipAddress != null)
            {
                view.setIpAddress(ipAddress);
            }
            String macAddress = network.getMacAddress();
            if (macAddress != null)
            {
                view.setMacAddress(macAddress);
            }
        }
    }

    private void showSupplies(DeviceDetail.FirmwareInfo supplies)
    {
        if (supplies != null)
        {
            // Each of the six firmware versions goes to its own view setter, and a null version
            // leaves that field as it was.
            String mainFirmwareVersion = supplies.getMainFirmwareVersion();
            if (mainFirmwareVersion != null)
            {
                view.showOwner(mainFirmwareVersion);
            }
            String engineFirmwareVersion = supplies.getEngineFirmwareVersion();
            if (engineFirmwareVersion != null)
            {
                view.showType(engineFirmwareVersion);
            }
            String scannerFirmwareVersion = supplies.getScannerFirmwareVersion();
            if (scannerFirmwareVersion != null)
            {
                view.showTag(scannerFirmwareVersion);
            }
            String panelFirmwareVersion = supplies.getPanelFirmwareVersion();
            if (panelFirmwareVersion != null)
            {
                view.showNote(panelFirmwareVersion);
            }
            String faxFirmwareVersion = supplies.getFaxFirmwarePort1Version();
            if (faxFirmwareVersion != null)
            {
                view.showSource(faxFirmwareVersion);
            }
            String firmwareVersion = supplies.getFirmwarePackageVersion();
            if (firmwareVersion != null)
            {
                view.showTarget(firmwareVersion);
            }
        }
    }

    private void showGeneralInfo(DeviceDetail.ModelInfo generalInfo)
    {
        if (generalInfo != null)
        {
            // The model name goes to showName and the manufacturer to showPath; each is skipped
            // when null.
            String modelName = generalInfo.getModelName();
            if (modelName != null)
            {
                view.showName(modelName);
            }

            String manufacturer = generalInfo.getManufacturer();
            if (manufacturer != null)
            {
                view.showPath(manufacturer);
            }
        }
    }

    private void showTonerLevels(List<DeviceDetail.TonerInfo> properties)
    {
        for (DeviceDetail.TonerInfo property : properties)
        {
            // Example: a toner whose color maps to MAGENTA goes to selectEntry. A color outside
            // the four cases makes no view call.
            TonerColor tonerColor = TonerColor.fromCode(property.getColor());
            switch (tonerColor)
            {
                case BLACK:
                    view.deleteEntry(property);
                    break;
                case CYAN:
                    view.showEntry(property);
                    break;
                case MAGENTA:
                    view.selectEntry(property);
                    break;
                case YELLOW:
                    view.openEntry(property);
                    break;
            }
        }
    }


    /**
     * Maps 400, 401, 403, 404 and 500 to their string resources; any other code, such as 200 or
     * 502, falls to the 701 message.
     */
    private String getErrorMessage(ResponseStatus status)
    {
        String errorMessage;
        int code = status.getCode();
        if (code == 400) {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (code == 401) {
            errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (code == 403) {
            errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (code == 404) {
            errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        } else if (code == 500) {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }


    @Override
    public void onError(String error)
    {
        // The raw error text goes only to the log; the user sees the fixed 701 message.
        view.hideProgress();
        view.showExtra(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(error, "ERROR: ");
    }
}
