/*
 * Loads one device's extra properties from a device URL and writes them into a FieldFormView.
 * loadOtherDetails shows progress. When online it starts fetchGroup with this presenter as the
 * DevicePropertiesListener; when offline it ends at once with the 701 message in the footer.
 * onSuccess hands the whole DeviceProperties object to eight show methods, each of which reads a
 * few fields and mostly skips null or zero values. A failure is mapped to a footer message, except
 * the 401 text, which leads to login instead.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.DevicePropertiesListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.model.DeviceProperties;
import com.galmerio.kfs.client.model.DevicePropertiesResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.FieldFormView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Fetches one device's extra properties and fills a form view with them; the result comes back
 * through onSuccess or onError, and every path calls view.hideProgress once the spinner started by
 * loadOtherDetails is no longer needed.
 */
public class DeviceOtherDetailsPresenter extends SessionHandler
        implements DevicePropertiesListener
{
    private Context context;
    private FieldFormView view;
    private DeviceStatusHelper formatter;
    /**
     * Kept only so initClient can build deviceService from its service.
     */
    private ApiClient apiClient;
    private ApiClient2 deviceService;

    public DeviceOtherDetailsPresenter(FieldFormView aView, Context aContext)
    {
        view = aView;
        context = aContext;
        formatter = new DeviceStatusHelper();
        initClient();
    }

    private void initClient()
    {
        // The base URL is read from preferences once, when the presenter is constructed.
        String baseUrl = AppPreferences.getKfsBaseUrl(context);
        apiClient = ApiClient.getInstance(baseUrl, context);
        deviceService = new ApiClient2(apiClient.getService());
    }

    public void loadOtherDetails(String deviceUrl)
    {
        AccessLogger.getInstance().logServer("Getting Device Other Details...", "INFO: ");
        // Shown before the network check, so the offline branch must hide it again.
        view.showProgress();
        if (SessionHelper.checkNetworkConnected(context))
        {
            // The reply comes back asynchronously in onSuccess or onFailure.
            deviceService.fetchGroup(deviceUrl, this);
        } else
        {
            view.hideProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.setFooter(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<DevicePropertiesResponse> result)
    {
        int code = result.code();
        DevicePropertiesResponse response = result.body();
        // 710 when the response has no body
        int kfsCode = response != null ? resolveErrorCode(response.getStatus()) : 710;
        // Success needs the body status to resolve to 200; a transport 200 alone is not enough.
        if (kfsCode == 200)
        {
            AccessLogger.getInstance().logServer("Received Device Other Details.", "INFO: ");
            DeviceProperties properties = response.getProperties();
            // A success status with no properties is shown as an internal server error and returns
            // early, so hideProgress is called here rather than at the end.
            if (properties == null)
            {
                view.hideProgress();
                AccessLogger.getInstance().logServer("Properties on response is null", "ERROR: ");
                view.setFooter(context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR));
                return;
            }
            // Every show method gets the same non-null properties object, and no two of them call
            // the same view setter, so their order does not change what the form shows.
            showHeaderInfo(properties);
            showPrintSpeed(properties);
            showSerialInfo(properties);
            showAddressInfo(properties);
            showBillingInfo(properties);
            showNetworkInfo(properties);
            showSecondaryInfo(properties);
            showExtraInfo(properties);

        } else
        {
            String errorMessage;
            // A non-200 transport code wins over the body status, so the message comes from the
            // transport code and result.message().
            if (code != 200 || response == null) {
                // Example: a transport 404 builds a status with code 404 and yields the GET_USER
                // 404 message, whatever the body holds.
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(result.message());
                errorMessage = getErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to get Device Other Details: " + errorMessage, "ERROR: ");
            } else
            {
                // Transport was 200 but the body status was not success, so the body's own status
                // picks the message; response is non-null here because a null body takes the branch
                // above.
                errorMessage = getErrorMessage(response.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }
            // A 401 from either source yields the 401 text, which is routed to login rather than
            // to the footer.
            if (errorMessage.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401)))
            {
                redirectToLogin(context);
            } else
            {
                view.setFooter(errorMessage);
            }
        }
        // Runs after success and after every error case, including the login redirect.
        view.hideProgress();
    }

    private void showPrintSpeed(DeviceProperties properties)
    {
        DeviceProperties.PrintSpeed printSpeed = properties.getPrintSpeed();
        String text = "";
        if (printSpeed != null) {
            int blackSpeed = printSpeed.getBlackSpeed();
            int colorSpeed = printSpeed.getColorSpeed();
            // Example: black 30 and color 25 give PPM_MULTI with both numbers; black 40 and color
            // 0 give PPM_SINGLE with 40; when neither speed is positive the text stays empty.
            if ((blackSpeed > 0) && (colorSpeed > 0)) {
                text = this.context.getString(R.string.PRINT_SPEED_PPM_MULTI, Integer.valueOf(blackSpeed), Integer.valueOf(colorSpeed));
            } else if (blackSpeed > 0)
            {
                text = context.getString(R.string.PRINT_SPEED_PPM_SINGLE, blackSpeed);
            } else if (colorSpeed > 0)
            {
                text = context.getString(R.string.PRINT_SPEED_PPM_SINGLE, colorSpeed);
            }
            // Called even when no speed is positive, so the field is set to an empty string rather
            // than left unchanged.
            view.setDate(text);
        }
    }

    private void showExtraInfo(DeviceProperties properties)
    {
        // Location goes to setExtra here and description to setSummary in the next method; each is
        // skipped when null.
        String location = properties.getLocation();
        if (location != null)
            view.setExtra(location);
    }

    private void showSecondaryInfo(DeviceProperties properties)
    {
        String description = properties.getDescription();
        if (description != null)
            view.setSummary(description);
    }

    private void showNetworkInfo(DeviceProperties properties)
    {
        // Each of the three custom fields has a value and a name: a value is set when non-null,
        // even if empty, while a name is set only when non-null and non-empty.
        String customDeviceField1 = properties.getCustomDeviceField1();
        if (customDeviceField1 != null)
            view.setSource(customDeviceField1);
        String customDeviceField1Name = properties.getCustomDeviceField1Name();
        String note = null;
        if (customDeviceField1Name != null) {
            note = properties.getCustomDeviceField1Name();
            if ((note != null) && (!note.isEmpty()))
                view.setNote(note);
        }
        String customDeviceField2 = properties.getCustomDeviceField2();
        if (customDeviceField2 != null)
            view.setResult(customDeviceField2);
        String customDeviceField2Name = properties.getCustomDeviceField2Name();
        String target = null;
        if (customDeviceField2Name != null) {
            target = properties.getCustomDeviceField2Name();
            if ((target != null) && (!target.isEmpty()))
                view.setTarget(target);
        }
        String customDeviceField3 = properties.getCustomDeviceField3();
        if (customDeviceField3 != null)
            view.setDetail(customDeviceField3);
        String customDeviceField3Name = properties.getCustomDeviceField3Name();
        String error = null;
        if (customDeviceField3Name != null) {
            error = properties.getCustomDeviceField3Name();
            if ((error != null) && (!error.isEmpty()))
                view.setError(error);
        }
    }

    private void showBillingInfo(DeviceProperties properties)
    {
        // For the registration type and the management status, 0 means not set and leaves the
        // field alone; any other value is turned into text by DeviceStatusHelper.
        int type = properties.getRegistrationType();
        if (type != 0) {
            String registrationType = DeviceStatusHelper.getRegistrationTypeText(properties.getRegistrationType(), context);
            view.setCreator(registrationType);
        }
        String remoteId = properties.getRemoteComponentId();
        if (remoteId != null)
            view.setModified(remoteId);
        int status = properties.getManagementStatus();
        if (status != 0) {
            String managementStatus = DeviceStatusHelper.getManagementStatusText(properties.getManagementStatus(), context);
            view.setAccess(managementStatus);
        }
        // Dates use 0 as not set; non-zero values are formatted by DeviceInfo.formatMillis, with
        // the registration date going to setTag and the last update to setTitle.
        long registrationDate = properties.getRegistrationDate();
        if (registrationDate != 0L) {
            String registrationDateText = DeviceInfo.formatMillis(properties.getRegistrationDate());
            view.setTag(registrationDateText);
        }
        long lastUpdate = properties.getLastUpdate();
        if (lastUpdate != 0) {
            String lastUpdateText = DeviceInfo.formatMillis(properties.getLastUpdate());
            view.setTitle(lastUpdateText);
        }
    }

    private void showAddressInfo(DeviceProperties properties)
    {
        // Each of the five network fields goes to its own setter and is skipped when null.
        String macAddress = properties.getMacAddress();
        if (macAddress != null)
            view.setOwner(macAddress);
        String ipAddress = properties.getIpAddress();
        if (ipAddress != null)
            view.setPath(ipAddress);
        String hostName = properties.getHostname();
        if (hostName != null)
            view.setType(hostName);
        String subnetMask = properties.getSubnetMask();
        if (subnetMask != null)
            view.setStatus(subnetMask);
        String defaultGateway = properties.getDefaultGateway();
        if (defaultGateway != null)
            view.setCount(defaultGateway);
    }

    private void showSerialInfo(DeviceProperties properties)
    {
        // The equipment id is what is shown as the serial number, through setSize.
        String serialNumber = properties.getEquipmentId();
        if (serialNumber != null)
            view.setSize(serialNumber);
    }

    private void showHeaderInfo(DeviceProperties properties)
    {
        // The device name becomes the form's subtitle, and it is skipped when null.
        String deviceName = properties.getDeviceName();
        if (deviceName != null)
            view.setSubtitle(deviceName);
    }

   /**
    * Same mapping as in DeviceDetailsPresenter: 400, 401, 403, 404 and 500 get their own strings,
    * and any other code gets the 701 message.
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
    public void onFailure(String error)
    {
        // The raw error text goes only to the log; the footer shows the fixed 701 message.
        view.hideProgress();
        view.setFooter(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(error, "ERROR: ");
    }
}
