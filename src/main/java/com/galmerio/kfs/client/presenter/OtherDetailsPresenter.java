/*
 * Shows a device's custom fields, description and location in an ItemDetailView and uploads the
 * edited values. readArguments takes the device id and a serialized property map from a Bundle and
 * fills the view from it. saveDetails reads five values back from the view and sends them under
 * that id. onSuccess and onError end the busy state and report errors through setSource, and a 401
 * result leads to the login screen instead.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.os.Bundle;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ResetStatusListener;
import com.galmerio.kfs.client.model2.CustomerDeviceField;
import com.galmerio.kfs.client.model2.CustomerDeviceFieldLabel;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.DevicePropertyRequest;
import com.galmerio.kfs.client.model.ResetStatusResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.ItemDetailView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.HashMap;

public class OtherDetailsPresenter extends SessionHandler implements ResetStatusListener {

    private ItemDetailView view;

    private ApiClient2 requester;

    private ApiClient service;

    private Context context;

    /**
     * Set by readArguments, and saveDetails sends whatever value it holds; a Bundle without KEY_ID
     * sets it to null, because Bundle.getString returns null for a missing key.
     */
    private String itemId = "";

    public OtherDetailsPresenter(ItemDetailView view, Context context) {
        this.view = view;
        this.context = context;
        initServices();
    }

    private void initServices() {
        service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context),
                context);
        requester = new ApiClient2(service.getService());
    }

    /**
     * A null Bundle leaves itemId and the view untouched. When parseMap returns null, itemId is
     * still updated but no field is filled.
     */
    public void readArguments(Bundle args){
        if (null != args) {
            String content = args.getString("KEY_OTHER_DETAILS_CONTENT");
            itemId = args.getString("KEY_ID");
            HashMap<String,String> properties = GroupPrefs.getInstance().parseMap(content);
            if (null != properties) {
                fillFields(properties);
            }
        }
    }

    /**
     * Value fields are set whenever their key is present, even to an empty string, while label
     * fields are set only when non-empty, so an empty label keeps what the view already shows.
     * Missing keys leave their slots untouched.
     */
    private void fillFields(HashMap<String, String> properties) {
        // Each custom field pairs a value key with a label key: field 1's value goes to setName
        // and its label to setDate, and fields 2 and 3 follow with setPath/setOwner and
        // setSize/setType.
        if (properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_1.getKey()) != null) {
            view.setName(properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_1.getKey()));
        }

        if (properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD1_LABEL.getKey()) != null) {
            if (!properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD1_LABEL.getKey())
                    .isEmpty()) {
                view.setDate(properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD1_LABEL
                        .getKey()));
            }
        }

        if (properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_2.getKey()) != null) {
            view.setPath(properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_2.getKey()));
        }

        if (properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD2_LABEL.getKey()) != null) {
            if (!properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD2_LABEL.getKey())
                    .isEmpty()) {
                view.setOwner(properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD2_LABEL
                        .getKey()));
            }
        }

        if (properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_3.getKey()) != null) {
            view.setSize(properties.get(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_3.getKey()));
        }

        if (properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD3_LABEL.getKey()) != null) {
            if (!properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD3_LABEL.getKey())
                    .isEmpty()) {
                view.setType(properties.get(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD3_LABEL
                        .getKey()));
            }
        }

        if (properties.get(CustomerDeviceField.DESCRIPTION.getKey()) != null) {
            view.setTag(properties.get(CustomerDeviceField.DESCRIPTION.getKey()));
        }

        if (properties.get(CustomerDeviceField.LOCATION.getKey()) != null) {
            view.setNote(properties.get(CustomerDeviceField.LOCATION.getKey()));
        }
    }

    /**
     * The view is put into its busy state before the request. Every path through onSuccess and
     * onError calls view.hideLoadingDialog again.
     */
    public void saveDetails() {
        view.showLoadingDialog();
        AccessLogger.getInstance().logServer("Updating Other Details...", "INFO: ");
        // Only the five value keys go into the request; the label keys read in fillFields are not
        // sent.
        HashMap<String, String> properties = new HashMap<>();

        properties.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_1.getKey(), view.getName());
        properties.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_2.getKey(), view.getPath());
        properties.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_3.getKey(), view.getSize());
        properties.put(CustomerDeviceField.DESCRIPTION.getKey(), view.getOwner());
        properties.put(CustomerDeviceField.LOCATION.getKey(), view.getType());

        DevicePropertyRequest request = new DevicePropertyRequest();
        request.setDeviceProperty(properties);

        // The answer arrives in onSuccess or onError, with this presenter as the listener.
        requester.uploadItem(itemId, request, this);
    }

    @Override
    public void onSuccess(retrofit2.Response<ResetStatusResponse> response) {
        int httpCode = response.code();
        String errorMessage;
        ResetStatusResponse body = response.body();
        // 710 marks a response without a body
        int result = 710;
        if (body != null){
            result = resolveErrorCode(response.body().getStatus());
        }
        if (result == 200) {
            AccessLogger.getInstance().logServer("Finished updating Other Details.", "INFO: ");

            // Reached only with a 200 result. A null status still counts as a failure here and
            // shows the internal-server-error text. The early return skips the shared hideLoadingDialog
            // below, so hideLoadingDialog is called before it.
            if (response.body().getStatus() == null) {
                view.hideLoadingDialog();
                AccessLogger.getInstance().logServer("Status on response is null", "ERROR: ");
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                view.setSource(errorMessage);
                return;
            } else {
                // On success the view is cleared, and the shared hideLoadingDialog at the end then
                // runs.
                view.clear();
            }
        } else {
            // Example: HTTP 500 maps from the HTTP code to the internal-server-error text; HTTP
            // 200 with a body whose status resolves to 404 maps from that status to the 404 text.
            if(httpCode != 200 || body == null) {
                ResponseStatus resp = new ResponseStatus();
                resp.setCode(httpCode);
                resp.setMessageResource(response.message());
                errorMessage = getErrorMessage(resp);
                AccessLogger.getInstance()
                                .logServer(
                                        "Failed to update Other Details: "
                                                + errorMessage, "ERROR: ");
            }else{
                errorMessage = getErrorMessage(response.body().getStatus());
                AccessLogger.getInstance().logServer("Error: " + errorMessage,
                        "ERROR: ");
            }
            // The 401 check compares the mapped text, so it depends on getErrorMessage returning
            // UPDATE_USER_ERROR_RESPONSE_MESSAGE_401 for code 401.
            if(errorMessage.equals(context.getString(
                    R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))){
                redirectToLogin(context);
            }else{
                view.setSource(errorMessage);
            }
        }
        view.hideLoadingDialog();
    }

    /**
     * Codes 400, 401, 403, 404 and 500 get their own texts; any other code, such as 200 from a
     * response without a body, gets the 701 text.
     */
    private String getErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        String errorMessage;
        switch (code) {
            case 400:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
                break;
            case 401:
                errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
                break;
            case 403:
                errorMessage = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
                break;
            case 404:
                errorMessage = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
                break;
            case 500:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;
            default:
                errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    /**
     * Shows the 701 text whatever the failure message says; the message is only logged.
     */
    @Override
    public void onError(String message) {
        view.hideLoadingDialog();
        AccessLogger.getInstance().logServer(message, "ERROR: ");
        String httpStatusCode701 = context.getString(R.string.HTTP_STATUS_CODE_701);
        view.setSource(httpStatusCode701);
    }
}
