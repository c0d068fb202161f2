/*
 * Drives a login screen through IndexedTitleView. It enables the submit control once the fields
 * are filled, tints icons on focus, fills in the server subtitle for a region, and sends login or
 * password-assistance requests. Each request builds ApiClient and ApiClient2 again from the typed
 * base URL and passes this presenter as the callback. The reply arrives in onSuccess or
 * onSimpleStatusResponse, and transport errors go to onFailure or onRequestError. Every outcome
 * dismisses the progress shown at the start, then either moves the view on or writes a message
 * into its title. A successful login stores the server URL in AppPreferences and records through
 * PreferenceReset whether the password was temporary.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.LoginListener;
import com.galmerio.kfs.client.api.callbacks.SimpleStatusListener;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.model.IdentifierRequest;
import com.galmerio.kfs.client.model.LoginRequest;
import com.galmerio.kfs.client.model.LoginResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.SimpleStatusResponse;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.model.UserResponse;
import com.galmerio.kfs.client.view.IndexedTitleView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import retrofit2.Response;

public class LoginPresenter implements LoginListener, SimpleStatusListener {

    /**
     * createApiClient replaces this on each login or assistance request. It is null when the new
     * ApiClient exposes no service.
     */
    private ApiClient2 authService;
    /**
     * In this class it is read only to get the service that authService wraps.
     */
    private ApiClient apiClient;
    private IndexedTitleView view;
    private Context context;

    public LoginPresenter(IndexedTitleView object, Context context) {
        this.view = object;
        this.context = context;
    }

    /**
     * The submit control is enabled only when all three strings are non-empty. All three must be
     * non-null, since isEmpty is called on each.
     */
    public void checkFieldsFilled(String userStr, String passStr, String baseUrlStr) {
        if (userStr.isEmpty() || passStr.isEmpty() || baseUrlStr.isEmpty()) {
            view.setEnabled(false);
        } else {
            view.setEnabled(true);
        }
    }

    /**
     * A focused icon gets the accent colour and an unfocused one gets grey_600. Both colours are
     * resolved through ContextCompat against the stored context.
     */
    public void setAccentTint(ImageView imageView, boolean focused) {
        if (focused) {
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.app_accent_color));
        } else {
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
        }
    }

    /**
     * The network is checked before any client is built. When offline, the previous apiClient and
     * authService stay in place and the 701 text goes into the title.
     */
    public void login(LoginRequest loginRequest, String baseUrl) {
        AccessLogger.getInstance().logServer("Login...", "INFO: ");
        view.showProgress();
        if (SessionHelper.checkNetworkConnected(context)) {
            createApiClient(baseUrl);
            // authService is cleared when the new client has no service, so a client from an
            // earlier base URL is never used here.
            if (authService != null) {
                authService.loginUser(loginRequest, this);
            } else {
                view.dismissProgress();
                view.setTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            }
        } else {
            view.dismissProgress();
            view.setTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Builds a fresh client per call so that a changed base URL takes effect; authService is
     * cleared when no service exists.
     */
    private void createApiClient(String baseUrl) {
        apiClient = new ApiClient(baseUrl, context);
        if (apiClient.getService() != null) {
            authService = new ApiClient2(apiClient.getService());
        } else {
            authService = null;
        }
    }

    /**
     * Unlike login, this builds the client before the network check, so both client fields are
     * replaced even when offline. A missing service and a missing network both end with the 701
     * text in the title.
     */
    public void requestPasswordAssistance(IdentifierRequest identifierRequest, String baseUrl) {
        AccessLogger.getInstance().logServer("Requesting for Password Assistance...", "INFO: ");
        view.showProgress();
        createApiClient(baseUrl);
        if (SessionHelper.checkNetworkConnected(context) && authService != null) {
            authService.requestPasswordAssistance(identifierRequest, this);
        } else {
            view.dismissProgress();
            view.setTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    /**
     * Europe, US and Asia each set index and count to 8 and show a fixed server address. Other
     * sets both to 0 and shows the saved base URL. A region that matches none of the four strings
     * leaves the view unchanged, and region must be non-null.
     */
    public void applyRegion(String region) {
        if (region.equals(context.getString(R.string.REGION_EUROPE))) {
            view.setIndex(8);
            view.setCount(8);
            view.setSubtitle("https://eu.service.example");
        } else if (region.equals(context.getString(R.string.REGION_US))) {
            view.setIndex(8);
            view.setCount(8);
            view.setSubtitle("https://us.service.example");
        } else if (region.equals(context.getString(R.string.REGION_ASIA))) {
            view.setIndex(8);
            view.setCount(8);
            view.setSubtitle("https://www.service.example");
        } else if (region.equals(context.getString(R.string.REGION_OTHER))) {
            view.setIndex(0);
            view.setCount(0);
            String currentUrl = AppPreferences.getKfsBaseUrl(context);
            String defaultUrl = context.getString(R.string.AGENT_REGISTRATION_SERVER_URL_DEFAULT);
            // An empty saved URL or one equal to the default both show the default, so a different
            // URL appears only when one was saved.
            if (currentUrl.isEmpty() || currentUrl.equals(defaultUrl)) {
                view.setSubtitle(defaultUrl);
            } else {
                view.setSubtitle(currentUrl);
            }
        }
    }

    /**
     * The body status code decides success, not the transport code. A transport 500 with a body
     * status of 200 still counts as a login, while a transport 200 with a body status of 401 is an
     * error.
     */
    @Override
    public void onSuccess(Response<LoginResponse> response) {
        view.dismissProgress();
        int checkCode = response.code();
        LoginResponse loginResponse = response.body();
        // 701 is used when the body carries no status
        int code = (loginResponse == null || loginResponse.getStatus() == null) ?
                701 : loginResponse.getStatus().getCode();
        if (code == 200) {
            // The URL is saved before the temporary-password check, so both success paths store
            // it. NotificationDetailPresenter and NotificationHistoryPresenter later build their
            // clients from this stored value via AppPreferences.getKfsBaseUrl.
            AppPreferences.setKfsBaseUrl(context, view.getServerUrl());
            if (!loginResponse.isTemporaryPassword()) {
                AccessLogger.getInstance().logServer("Login OK.", "INFO: ");
                view.onRefresh();
                // NavigationPresenter.openInitialScreen opens LoginActivity whenever
                // PreferenceReset.isFlagSet is true. This path sets the flag to false, and the
                // temporary-password path sets it to true.
                PreferenceReset.setFlag(context, false);
            } else {
                AccessLogger.getInstance().logServer("Temporary password detected.", "INFO: ");
                // For a temporary password only the user id is kept. A bare UserInfo is wrapped in
                // a new UserResponse and saved as the session, then the view closes.
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(loginResponse.getUserId());
                UserResponse userResponse = new UserResponse();
                userResponse.setUser(userInfo);
                com.galmerio.kfs.client.display.SessionHelper.getInstance().saveSession(context, userResponse);
                PreferenceReset.setFlag(context, true);
                view.onClose();
            }
        } else {
            String errMsg;
            // When the transport code is not 200, the message comes from that code and the HTTP
            // reason phrase. For example, transport 400 gives the 400 text and transport 404 falls
            // through to the 701 text.
            if (checkCode != 200) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = loginErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to Login: " + errMsg, "ERROR: ");
            } else {
                // Reached when the transport returned 200 but the body status was not 200. If the
                // body or its status is null, code is 701 and the 701 text is used.
                errMsg = (loginResponse == null || loginResponse.getStatus() == null) ?
                        context.getString(R.string.HTTP_STATUS_CODE_701) :
                        loginErrorMessage(loginResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errMsg, "ERROR: ");
            }
            view.setTitle(errMsg);
        }
    }

    /**
     * Maps 400 and 500 to their own strings and any code other than 400, 401 or 500 to the 701
     * text. A 401 is split further by accountErrorMessage using the message resource.
     */
    private String loginErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        String errorMessage = status.getMessageResource();
        if (code == 400) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }
        if (code == 401) {
            return accountErrorMessage(errorMessage);
        }
        if (code == 500) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        }
        return context.getString(R.string.HTTP_STATUS_CODE_701);
    }

    /**
     * Only the exact key string-user_account_is_disabled gives the disabled text. Any other value
     * gives the locked text, including a reason phrase copied in for a transport 401.
     */
    private String accountErrorMessage(String errorMessage) {
        return errorMessage.equals("string-user_account_is_disabled") ?
                context.getString(R.string.LOGIN_ERROR_RESPONSE_MESSAGE_401_DISABLED) :
                context.getString(R.string.LOGIN_ERROR_RESPONSE_MESSAGE_401_LOCKED);
    }

    /**
     * Runs when the login call fails at the transport level. The raw error is only logged, while
     * the user sees the 701 text.
     */
    @Override
    public void onFailure(String error) {
        view.dismissProgress();
        AccessLogger.getInstance().logServer(error, "ERROR: ");
        view.setTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Follows the same decision as onSuccess, except that a missing body or status yields 710
     * rather than 701 as the internal code. Neither value is 200, and with a transport 200 the 701
     * text is shown. On success only the title changes and the view stays open.
     */
    @Override
    public void onSimpleStatusResponse(Response<SimpleStatusResponse> response) {
        view.dismissProgress();
        int checkCode = response.code();
        SimpleStatusResponse assistanceResponse = response.body();
        int code = (assistanceResponse == null || assistanceResponse.getStatus() == null) ?
                710 : assistanceResponse.getStatus().getCode();
        if (code == 200) {
            view.setTitle(context.getString(R.string.PASSWORD_ASSISTANCE_SUCCESS_RESULT));
        } else {
            String errMsg;
            if (checkCode != 200) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = passwordAssistanceErrorMessage(status);
            } else {
                // With a missing body or status and a transport code of 200, the 701 text is used.
                errMsg = (assistanceResponse == null || assistanceResponse.getStatus() == null) ?
                        context.getString(R.string.HTTP_STATUS_CODE_701) :
                        passwordAssistanceErrorMessage(assistanceResponse.getStatus());
            }
            view.setTitle(errMsg);
        }
    }

    @Override
    public void onRequestError(String error) {
        view.dismissProgress();
        AccessLogger.getInstance().logServer(error, "ERROR: ");
        view.setTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Unlike loginErrorMessage, 401 has one text and 403 has its own. Any code other than 400,
     * 401, 403 or 500 gives the 701 text.
     */
    private String passwordAssistanceErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        if (code == 400) {
            return context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        }
        if (code == 401) {
            return context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        }
        if (code == 403) {
            return context.getString(R.string.PASSWORD_ASSISTANCE_403);
        }
        if (code == 500) {
            return context.getString(R.string.PASSWORD_ASSISTANCE_500);
        }
        return context.getString(R.string.HTTP_STATUS_CODE_701);
    }

}
