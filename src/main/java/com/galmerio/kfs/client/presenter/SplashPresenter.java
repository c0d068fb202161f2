/*
 * Runs the splash-screen startup as a chain of asynchronous callbacks, where each step starts the
 * next one on success. User details are fetched and saved to the session, then the group list is
 * cached, and the last selected group's details supply values stored in static AppState fields.
 * Password authentication and agent registration report back through netConnectionEvent as request
 * ids 101 and 103. After that, server info is read on a worker thread to set upload flags in
 * preferences. Most failures after the group list still hand off to NavDrawerMainActivity, while
 * user and group-list errors stay on this screen or redirect to login.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.GroupListener;
import com.galmerio.kfs.client.api.callbacks.GroupsListener;
import com.galmerio.kfs.client.api.callbacks.UserListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupInfo;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupNodeMap;
import com.galmerio.kfs.client.model.GroupResponse;
import com.galmerio.kfs.client.model.GroupsResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.UserResponse;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.client.view.ActionResultView;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.accounting.XmlElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One instance is the callback target for each API listener and for HttpInternalService events.
 * Steps pass data to each other only through the static AppState fields and stored preferences,
 * never through instance fields.
 */
public class SplashPresenter extends SessionHandler implements GroupListener, GroupsListener, UserListener, NetworkEventListener {

    private ActionResultView view;
    private Context context;
    /**
     * Shared client from ApiClient.getInstance for the configured base URL; its service backs
     * agentClient.
     */
    private ApiClient session;
    /**
     * Sends the user status, group list and group detail requests whose replies drive this chain.
     */
    private ApiClient2 agentClient;

    public SplashPresenter(ActionResultView view, Context context){
        this.view = view;
        this.context = context;
        initServices();
    }

    private void initServices() {
        // Both clients are built in the constructor, so a request can start as soon as the
        // presenter exists.
        session = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        agentClient = new ApiClient2(session.getService());
    }

    /**
     * Entry point of the chain. It shows 20 percent progress and asks for the user status only
     * when the device reports a network connection. With no connection, the view is finished and
     * shown the 701 text instead, so no later step runs.
     */
    public void requestUserDetails(){
        view.showResult(20, context.getString(R.string.SPLASH_AUTHENTICATING_USER));
        AccessLogger.getInstance().logServer("Requesting user details... ", "INFO: ");
        if (SessionHelper.checkNetworkConnected(context)) {
            agentClient.getStatus((UserListener) this);
        } else {
            //if internet is unavailable
            view.finishView();
            view.showText(context.getString(R.string.HTTP_STATUS_CODE_701));
            AccessLogger.getInstance().logDevice("Internet is not available.", "DEBUG: ");
        }
    }

    @Override
    public void onUserResponse(retrofit2.Response<UserResponse> response) {
        int responseCode;
        int intStatusCode = response.code();
        String errorMsg;

        // A missing body is treated as status 710, which is not 200 and so always falls into the
        // error branch.
        if(response.body() != null) {
            responseCode = response.body().getStatus().getCode();
        } else {
            responseCode = 710;
        }

        // Success is judged by the status code inside the body, not by the HTTP code.
        if (responseCode == 200 ){
            //Request for group tree
            AccessLogger.getInstance().logServer("Received user data.", "INFO: ");
            //Saves session info to be immediately available for other screens
            com.galmerio.kfs.client.display.SessionHelper.getInstance().saveSession(context, response.body());
            // First boot is marked done only after the user data is saved, and only then does the
            // group step begin.
            AppPreferences.setFirstBoot(context, false);
            requestGroupList();

        }else{
            //If the response code is not 200, then error encountered in requesting user details
            //response.message() holds the raw content of error message
            if (response.code()  != 200) {
                // When the HTTP code itself is not 200, the message comes from the HTTP code; only
                // an HTTP 200 with a non-200 body status uses the body code. Example: HTTP 200
                // with body status 403 gives the 403 text, while HTTP 401 gives the 401 text
                // whatever the body holds.
                ResponseStatus responseStatus = new ResponseStatus();
                responseStatus.setCode(intStatusCode);
                responseStatus.setMessageResource(response.message());
                errorMsg = userDetailsErrorMessage(responseStatus.getCode());
                AccessLogger.getInstance().logServer("Error encountered: " + response.message(), "ERROR: ");
            } else {
                // An HTTP 200 with a null body arrives here as 710 and maps to the generic 701
                // text.
                errorMsg = userDetailsErrorMessage(responseCode);
            }
            // The 401 check compares the text that userDetailsErrorMessage returns against
            // GET_USER_ERROR_RESPONSE_MESSAGE_401, which that method returns for 401.
            if (errorMsg.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                // redirectToLogin comes from SessionHandler. Every text other than the 401 one is
                // shown in place, without finishing the view.
                redirectToLogin(context);
            } else {
                view.showText(errorMsg);
            }
        }
    }

    @Override
    public void onRequestError(String msg){
        // Finishes the view with the generic 701 text and logs msg to the server log.
        view.finishView();
        view.showText(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(msg, "ERROR: ");
    }

    /**
     * Codes other than 400, 401, 403 and 500, including the 710 used for a missing body, fall back
     * to the 701 text.
     */
    private String userDetailsErrorMessage(int statusCode){
        String message;
        if (statusCode == 400) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (statusCode == 401) {
            message = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (statusCode == 403) {
            message = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (statusCode == 500) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            message = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return message;
    }

    /**
     * Second step, called after a successful user fetch. It shows 40 percent and requests the
     * group list, whose reply arrives in onGroupsResponse.
     */
    public void requestGroupList(){
        view.showResult(40, context.getString(R.string.SPLASH_UPDATE_AGENT));
        AccessLogger.getInstance().logServer("Getting the group list...", "INFO: ");
        agentClient.getDeviceList((GroupsListener) this);
    }

    @Override
    public void onGroupsResponse(retrofit2.Response<GroupsResponse> response) {
        int status = response.code();
        GroupsResponse groupsResponse = response.body();
        int responseCode;

        // Same rule as for user details: a null body becomes 710.
        if(groupsResponse != null) {
            responseCode = groupsResponse.getStatus().getCode();
        } else {
            responseCode = 710;
        }

        AccessLogger.getInstance().logServer("Received the group list.", "ERROR: ");

        if (responseCode == 200 ){
            //Saves group list data
            cacheGroups(groupsResponse);

            // The group tree is cached first. Then the last group saved in GroupPrefs picks whose
            // details to fetch, and this presenter receives that reply.
            GroupNode node = GroupPrefs.getInstance().loadLastGroup(context);

            agentClient.fetchItemById(node.getKey(), this);

        }else{
            String errorMsg;

            //If the response code is not 200, then error encountered in requesting group list
            //response.message() holds the raw content of error message
            if (response.code()  != 200) {
                // As with user details, a non-200 HTTP code picks the message, and the body code
                // is used only under HTTP 200.
                ResponseStatus responseStatus = new ResponseStatus();
                responseStatus.setCode(status);
                responseStatus.setMessageResource(response.message());
                errorMsg = groupErrorMessage(responseStatus.getCode());
            } else {
                errorMsg = groupErrorMessage(responseCode);
            }

            // This branch's 401 text is UPDATE_USER_ERROR_RESPONSE_MESSAGE_401, the one
            // groupErrorMessage returns. The comparison must use that string, not the user-details
            // one, or a 401 would never redirect.
            if (errorMsg.equals(context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showText(errorMsg);
            }
        }
    }

    /**
     * Builds one GroupNode per top-level group key, copying fields from the matching GroupInfo and
     * the child key array from the tree data. Nodes go into a TreeMap keyed and sorted by group
     * key, so a repeated key replaces the earlier node. Only top-level groups become nodes, and
     * children stay as key arrays. When getTopGroups returns null, this call saves nothing.
     */
    private void cacheGroups(GroupsResponse response){
        TreeMap<String, GroupNode> groupMap = new TreeMap<>();
        String[] groupTree = response.getGrpTree().getTopGroups();

        TreeMap<String, GroupInfo> groups = response.getGroups();
        List<GroupNode> groupNodes = new ArrayList<>();

        if (groupTree != null) {
            for (int i = 0; i < groupTree.length; i++) {
                GroupNode groupNode = new GroupNode();
                GroupInfo groupInfo = groups.get(groupTree[i]);

                groupNode.setKey(groupTree[i]);
                groupNode.setLabel(groupInfo.getGroupName());
                groupNode.setExpanded(groupInfo.isExternalAccess());
                groupNode.setPosition(groupInfo.getGroupLabel());
                // The tree data value is cast to String[], so it must hold a key array for each
                // top group.
                groupNode.setChildren((String[]) response.getGrpTree().getGrpTreeData().get(groupTree[i]));
                groupNode.setLevel(groupInfo.getTotalDeviceCount());
                groupNode.setIndex(groupInfo.getDevicesCount());
                groupNode.setCount(groupInfo.getAssociatedDeviceCount());
                // The parent id field is filled with a display title built from the device count.
                groupNode.setParentId(GroupPrefs.getDeviceCountTitle(groupInfo.getDevicesCount(), context));

                groupMap.put(groupTree[i], groupNode);
                groupNodes.add(groupNode);
            }

            GroupNodeMap groupNodeMap = new GroupNodeMap();
            groupNodeMap.setNodes(groupMap);
            GroupPrefs.getInstance().saveGroupTreeCopy(context, groupNodeMap);//saving the tree structure
        }
    }

    /**
     * Same mapping as userDetailsErrorMessage, but with the group-update texts for 401 and 403.
     */
    private String groupErrorMessage(int statusCode){
        String message;
        if (statusCode == 400) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (statusCode == 401) {
            message = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (statusCode == 403) {
            message = context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (statusCode == 500) {
            message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            message = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return message;
    }

    @Override
    public void onError(String msg){
        // Finishes the view with the generic 701 text and logs msg to the server log.
        view.finishView();
        view.showText(context.getString(R.string.HTTP_STATUS_CODE_701));
        AccessLogger.getInstance().logServer(msg, "ERROR: ");
    }

    @Override
    public void onSuccess(retrofit2.Response<GroupResponse> response) {
        int responseCode;
        response.code();
        GroupResponse user = response.body();

        // A missing body becomes 710, which sends the flow straight to the main screen.
        if(user != null) {
            responseCode = user.getStatus().getCode();
        } else {
            responseCode = 710;
        }

        if (responseCode == 200 ){
            GroupInfo group = user.getGroup();
            AccessLogger.getInstance().logServer("Received URL for agent.", "INFO: ");
            //Assigns the listener for the HTTP responses
            HttpInternalService.setNetConnectionListener(this);

            // The group's REST server and access code are kept in static AppState fields shared
            // with the rest of the app. The listener is set before registerAgent so that the
            // authentication result returns to netConnectionEvent.
            AppState.username = group.getRestServer();
            AppState.filePath = group.getAccessCode();
            registerAgent();

        }else{
            //If the response code is not 200, then error encountered in requesting group details
            AccessLogger.getInstance().logServer("Error encountered in request group details", "ERROR: ");
            // A failed group fetch does not stop startup; the main screen opens anyway.
            openMainActivity();
        }
    }

    @Override
    public void onFailure(String msg){
        // A failed group details request also continues to the main screen, with msg written to
        // the device log.
        AccessLogger.getInstance().logDevice(msg, "ERROR: ");
        AccessLogger.getInstance().logServer("Error encountered in request group details", "ERROR: ");
        openMainActivity();
    }

    @Override
    public void netConnectionEvent(NetworkEvent networkEvent) {
        int requestId = networkEvent.getRequestId();
        int statusCode = networkEvent.getStatusCode();
        String message = networkEvent.getMessage();

        //101: authentication completed, 103: agent registration result
        switch (requestId) {
            case 101:
                manageAuthenticateComplete(statusCode, message);
                break;
            // Any other request id falls through the switch and is ignored.
            case 103:
                manageRegisterAgentResult(statusCode);
                break;
        }
    }

    /**
     * Handles request 101. On HTTP 200 the event message carries the token, which is kept in
     * AppState.deviceId and saved as the access token before agent registration starts;
     * registration then reports back as request 103. Any other code is mapped to a text that is
     * only logged, not shown, and the main screen opens.
     */
    private void manageAuthenticateComplete(int statusCode, String message){
        if (statusCode == HttpURLConnection.HTTP_OK) {
            AppState.deviceId = message;
            AppPreferences.setAccessToken(context, AppState.deviceId);

            //Registers the user on the mobile agent
            AccessLogger.getInstance().logServer("Registering mobile agent...", "DEBUG: ");
            SessionHelper.registerAgent(AppState.deviceId, context);
        } else {
            //Maps the status code to an error message
            String error = "";

            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                error = context.getString(R.string.HTTP_STATUS_CODE_400);
            } else if (statusCode == 401){
                error = context.getString(R.string.HTTP_STATUS_CODE_401);
            } else if (statusCode == 702) {
                error = context.getString(R.string.HTTP_STATUS_CODE_403);
            } else if (statusCode == 703) {
                error = context.getString(R.string.USER_LOGIN_USER_LOCKED);
            } else if (statusCode == 704) {
                error = context.getString(R.string.HTTP_STATUS_CODE_401);
            } else if (statusCode == 705) {
                error = context.getString(R.string.HTTP_STATUS_CODE_401);
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                error = context.getString(R.string.HTTP_STATUS_CODE_403);
            } else if (statusCode == 500){
                error = context.getString(R.string.HTTP_STATUS_CODE_500);
            } else if (statusCode == 706){
                error = context.getString(R.string.HTTP_STATUS_CODE_401);
            } else if (statusCode == 709){
                error = context.getString(R.string.USER_LOGIN_BAD_CODE);
            } else if (statusCode == 710){
                if(error.equals("Administrative privileges are required.")){
                    error = context.getString(R.string.HTTP_STATUS_CODE_401);
                }
            } else {
                // Only unlisted codes reset the login state; every listed code, including 710,
                // leaves the stored token in place.
                error = context.getString(R.string.HTTP_STATUS_CODE_701);
                resetLoginState();
            }

            AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            AccessLogger.getInstance().logServer("Error encountered in manageAuthenticateComplete method", "ERROR: ");
            openMainActivity();
        }
    }

    /**
     * Deletes the stored token only when an update is flagged, then clears the flag so a second
     * call does nothing.
     */
    private void resetLoginState() {
        if (AppState.updateAvailable) {
            SessionHelper.deleteStoredToken();
            AppState.updateAvailable = false;
        }
    }

    /**
     * Handles request 103. On HTTP 200, server info is fetched with the token kept by
     * manageAuthenticateComplete. Otherwise the error text is logged, unlisted codes reset the
     * login state, and the main screen opens.
     */
    private void manageRegisterAgentResult(int statusCode){
        if (statusCode != HttpURLConnection.HTTP_OK) {
            AccessLogger.getInstance().logServer("Failed in registering agent.", "INFO: ");
            String error = "";

            //Maps the status code to an error message
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                error = context.getString(R.string.HTTP_STATUS_CODE_400);
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                error = context.getString(R.string.HTTP_STATUS_CODE_401);
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                error = context.getString(R.string.HTTP_STATUS_CODE_403);
            } else if (statusCode == 500){
                error = context.getString(R.string.HTTP_STATUS_CODE_500);
            }  else {
                error = context.getString(R.string.HTTP_STATUS_CODE_701);
                resetLoginState();
            }

            AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            AccessLogger.getInstance().logServer("Error encountered in manageRegisterAgentResult method", "ERROR: ");
            openMainActivity();
        } else {
            AccessLogger.getInstance().logServer("Requesting server info...", "INFO: ");
            fetchServerInfo(context, AppState.deviceId);
        }
    }

    /**
     * Third step. With a network connection, it shows 60 percent and starts password
     * authentication, whose result returns as request 101. Without one, it shows the 701 message
     * and leaves the view open.
     */
    private void registerAgent(){
        if (SessionHelper.checkNetworkConnected(context)) {
            AccessLogger.getInstance().logServer("Registering agent...", "ERROR: ");
            view.showResult(60, context.getString(R.string.SPLASH_UPDATE_AGENT));
            //Assigns the listener for the HTTP responses
            HttpInternalService.setNetConnectionListener(this);

            SessionHelper.authenticatePassword(context);
        } else {
            //No internet connection detected
            AccessLogger.getInstance().logDevice("Internet is not available.", "DEBUG: ");
            view.showText(context.getString(R.string.HTTP_MESSAGE_701));
        }
    }

    /**
     * Runs on a new thread because it loads stored connection data and calls the server, so each
     * openMainActivity call here happens on that thread. An empty token skips the server call. The
     * connection data store is opened with an Encryption built from the KeyDatabase key.
     */
    public void fetchServerInfo(final Context context, final String token) {
        Thread splash4Thread = new Thread() {
            @Override
            public void run() {
                if (token.isEmpty()) {
                    AccessLogger.getInstance().logServer("Could not get token.", "INFO: ");
                    openMainActivity();
                } else {
                    Encryption enc = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ConnectionDataDatabase db = ConnectionDataDatabase.getInstance(context, enc);
                    ServerConfig serverConfig = db.load();

                    if (serverConfig != null) {
                        String username = serverConfig.getDeviceId();

                        // The reply is a flat sequence of element texts in which a name is
                        // followed by its value, so each matched name reads its value from the
                        // element at i + 1.
                        Vector<XmlElement> serverInfo = HttpInternalService.getServerInfo(serverConfig.getServerUrl(), token, username, context);
                        if (!serverInfo.isEmpty()) {
                            Double deviceVersion = 0.0;
                            Double FSC_V1_3 = 1.3;
                            int defaultApiLevel = 0;

                            for (int i = 0; i < serverInfo.size(); i++) {
                                String data = serverInfo.elementAt(i).getText();
                                if (data.equals("product-version")) {
                                    String tempString = serverInfo.elementAt(i + 1).getText();
                                    // Keeps only the first dot so the version parses as a double:
                                    // 1.3.2 becomes 1.32, and 1.2.9 becomes 1.29.
                                    String[] str = tempString.split("\\.");
                                    String versionTemp = "";
                                    for (int j = 0; j < str.length; j++) {
                                        versionTemp += str[j];
                                        if (j == 0) {
                                            versionTemp += ".";
                                        }
                                    }
                                    if (!versionTemp.isEmpty()) {
                                        deviceVersion = Double.parseDouble(versionTemp);
                                    }
                                } else if (data.equals("default-api-level")) {
                                    // default-api-level must appear before supported-function-list
                                    // in the sequence, because the function list is checked
                                    // against the level read so far. With level 0, neither flag is
                                    // set.
                                    defaultApiLevel = Integer.parseInt(serverInfo.elementAt(i + 1).getText());
                                } else if (data.equals("supported-function-list")) {
                                    String tempString = serverInfo.elementAt(i + 1).getText();
                                    String[] str = tempString.split(",");

                                    //Resets upload of counter life and RFID before reading the supported functions
                                    AppPreferences.setStateServerEnvironment(context, "isSendCounterLife", false);
                                    // Both flags are reset before the scan, so a server that no
                                    // longer lists a function turns its flag off.
                                    AppPreferences.setStateServerEnvironment(context, "isSendConsumableRFID", false);

                                    // With API level 2, a 1 turns on counter life, and any value
                                    // above 1 turns on consumable RFID and ends the scan. For 1,2
                                    // both flags become true; for 2,1 only RFID does, since the
                                    // loop stops at the 2.
                                    for (int j = 0; j < str.length; j++) {
                                        if (Integer.parseInt(str[j]) == 1 && defaultApiLevel == 2) {
                                            AppPreferences.setStateServerEnvironment(context, "isSendCounterLife", true);
                                        } else if (Integer.parseInt(str[j]) > 1 && defaultApiLevel == 2) {
                                            AppPreferences.setStateServerEnvironment(context, "isSendConsumableRFID", true);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Uploads are enabled when the parsed version is at least 1.3. For
                            // example, 1.32 enables them and 1.29 disables them, and a missing
                            // product-version leaves 0.0, which disables them.
                            int temp = Double.compare(deviceVersion, FSC_V1_3);
                            //Retrieve of server info was successful
                            AppPreferences.setStateServerEnvironment(context, "isGetServerInfoCalled", true);
                            String logContent2 = "";
                            if (temp >= 0) {
                                AccessLogger.getInstance().logServer(" Uploading of counters and consumables is currently ENABLED", "INFO: ");
                                logContent2 = "ENABLED";
                                AppPreferences.setStateServerEnvironment(context, "isSendCountersAndConsumables", true);
                            } else {
                                AccessLogger.getInstance().logServer(" Uploading of counters and consumables is currently DISABLED", "INFO: ");
                                logContent2 = "DISABLED";
                                AppPreferences.setStateServerEnvironment(context, "isSendCountersAndConsumables", false);
                            }
                            AccessLogger.getInstance().logServer("Verify state server info environment: " + logContent2, "INFO: ");
                            openMainActivity();
                        }

                    } else {
                        AccessLogger.getInstance().logServer("No connection data found.", "INFO: ");
                        openMainActivity();
                    }
                }
            }
        };
        splash4Thread.start();
    }

    /**
     * Every hand-off to the main screen goes through here, and it finishes the splash view before
     * starting NavDrawerMainActivity.
     */
    private void openMainActivity(){
        Intent intent = new Intent(context, NavDrawerMainActivity.class);
        view.finishView();
        view.startActivityIntent(intent);
    }

}
