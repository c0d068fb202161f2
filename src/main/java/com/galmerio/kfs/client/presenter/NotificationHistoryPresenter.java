/*
 * Lists the notification history of a group or a device and lets the user share, filter and save
 * items. loadHistory reads the target from the fragment arguments or from saved GroupPrefs. It
 * then sends updateSettings for a group or fetchHistory for a device, with this presenter as the
 * callback. Replies land in onNotificationListResponse or onNotificationsReceived, which rebuild
 * itemList and show it, or in onFailure and onRequestError. shareNotification fetches one
 * notification, and onSuccess shows its message as a hint. Any error whose text equals the 401
 * list message goes to login instead of the subtitle.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.os.Bundle;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.NotificationListCallback;
import com.galmerio.kfs.client.api.callbacks.NotificationListListener;
import com.galmerio.kfs.client.api.callbacks.NotificationListener;
import com.galmerio.kfs.client.model2.ChildGroupScope;
import com.galmerio.kfs.client.model2.PageCountItem;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupTreeStateRequest2;
import com.galmerio.kfs.client.model.NotificationInfo;
import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.client.model.NotificationListResponse;
import com.galmerio.kfs.client.model.NotificationResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.SelectableListView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class NotificationHistoryPresenter extends SessionHandler
        implements NotificationListCallback, NotificationListListener,
        NotificationListener {

    private ApiClient apiClient;
    private ApiClient2 api;
    private String groupId;
    private String groupName;
    /**
     * Only readArguments sets this, so isGroup returns false until loadHistory has run.
     */
    private boolean mIsGroup;
    /**
     * An int code passed into GroupTreeStateRequest2. Both saved-group fallbacks set it to
     * ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.
     */
    private int group_tree_state;
    /**
     * Each successful history response replaces this with a new list instead of adding to the old
     * one.
     */
    private List<NotificationItem> itemList;
    private Context context;
    private SelectableListView view;

    public NotificationHistoryPresenter(Context context, SelectableListView view) {
        this.context = context;
        this.view = view;
        initApi();
    }

    /**
     * Reads the base URL that LoginPresenter stores after a successful login.
     */
    private void initApi() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        api = new ApiClient2(apiClient.getService());
    }

    /**
     * Progress is shown before the arguments are read, and every branch hides it, either here or
     * in the reply handlers. A null or empty group id shows an empty list and sends no request.
     */
    public void loadHistory(Bundle arguments) {
        view.showProgress();
        readArguments(arguments);
        if (SessionHelper.checkNetworkConnected(context)) {
            if (groupId == null || groupId.isEmpty()) {
                AccessLogger.getInstance().logServer(
                        "Group ID is null or empty maybe incomplete procedure for moving user to other group..."
                        , "INFO: ");
                view.hideProgress();
                view.showItems(new ArrayList<>());
            } else {
                if (mIsGroup) {
                    AccessLogger.getInstance().logServer(
                            "Getting Group Notification History...", "INFO: ");
                    GroupTreeStateRequest2 gtsRequest = new GroupTreeStateRequest2(group_tree_state);
                    api.updateSettings(groupId, gtsRequest, this);
                } else {
                    AccessLogger.getInstance().logServer(
                            "Getting Device Notification History...", "INFO: ");
                    // This class implements several listener interfaces, and the cast passes it as
                    // a NotificationListCallback.
                    api.fetchHistory(groupId, (NotificationListCallback) this);
                }
            }
        } else {
            view.hideProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
            // When offline, the 701 text goes to the subtitle and onRefresh runs, as in the
            // transport-failure handlers.
            view.onRefresh();
        }
    }

    /**
     * A bundle takes precedence, and its four keys are used as given. A missing KEY_ID reads as
     * null and leads to the empty-list path. A missing KEY_IS_GROUP reads as false and a missing
     * KEY_GROUP_TREE_STATE as 0. Without a bundle the saved group is used, then
     * GroupPrefs.loadLastGroup, and both make the target a group including all child groups.
     */
    private void readArguments(Bundle args) {
        GroupNode savedGroup = GroupPrefs.getInstance().loadGroup(context);
        if (args != null) {
            groupId = args.getString("KEY_ID");
            mIsGroup = args.getBoolean("KEY_IS_GROUP");
            groupName = args.getString("KEY_NAME");
            group_tree_state = args.getInt("KEY_GROUP_TREE_STATE");
        } else {
            GroupNode selectedGroup;
            if (savedGroup != null) {
                groupId = savedGroup.getKey();
                groupName = savedGroup.getLabel();
                mIsGroup = true;
                group_tree_state = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.getCode();
            } else {
                selectedGroup = GroupPrefs.getInstance().loadLastGroup(context);
                groupId = selectedGroup.getKey();
                groupName = selectedGroup.getLabel();
                mIsGroup = true;
                group_tree_state = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP.getCode();
            }
        }
        // The title is set only when a name exists, so an earlier title stays on screen otherwise.
        if (groupName != null) {
            view.showTitle(groupName);
        }
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    /**
     * The reply goes to onSuccess. A null item or no network goes straight to onError with the 701
     * text, which hides the progress shown here.
     */
    public void shareNotification(NotificationItem mItem) {
        AccessLogger.getInstance().logServer("Sharing the Notification message...", "INFO: ");
        view.showProgress();
        if (SessionHelper.checkNetworkConnected(context)) {
            if (mItem != null) {
                api.fetchMedia(mItem.getNotificationId(), this);
            } else {
                onError(context.getString(R.string.HTTP_STATUS_CODE_701));
            }
        } else {
            onError(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onNotificationListResponse(Response<NotificationListResponse> response) {
        int checkCode = response.code();
        NotificationListResponse historyResponse = response.body();
        // A null body gives 710 and the error branch. Otherwise the inherited resolveErrorCode
        // reads the body status, which decides success regardless of the transport code.
        int code = (historyResponse != null) ? resolveErrorCode(historyResponse.getStatus()) : 710;
        String errMsg;
        if (code == 200) {
            AccessLogger.getInstance().logServer("Received Group Notification History.", "INFO: ");
            // A null notifications field yields an empty list rather than null, so showItems
            // always receives a list.
            itemList = new ArrayList<>();
            if (historyResponse.getNotifications() != null) {
                itemList.addAll(historyResponse.getNotifications());
            }
            view.showItems(itemList);
        } else {
            if (checkCode != 200 || historyResponse == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = NotificationHelper.getErrorMessage(context, status);
                AccessLogger.getInstance().logServer("Failed to get Group Notification History: " +
                        errMsg, "ERROR: ");
            } else {
                errMsg = NotificationHelper.getErrorMessage(context, historyResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errMsg, "ERROR: ");
            }
            // Either path is followed by hideProgress below, including the login redirect.
            if (errMsg.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showSubtitle(errMsg);
                view.onRefresh();
            }
        }
        view.hideProgress();
    }

    @Override
    public void onFailure(String error) {
        AccessLogger.getInstance().logServer("onErrorGroupNotificationList method: " + error, "ERROR: ");
        view.hideProgress();
        view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.onRefresh();
    }

    /**
     * Works like onNotificationListResponse and differs only in its log texts.
     */
    @Override
    public void onNotificationsReceived(Response<NotificationListResponse> response) {
        int checkCode = response.code();
        NotificationListResponse historyResponse = response.body();
        int code = (historyResponse != null) ? resolveErrorCode(historyResponse.getStatus()) :
                710;
        String errMsg;
        if (code == 200) {
            AccessLogger.getInstance().logServer("Received Device Notification History.", "INFO: ");
            itemList = new ArrayList<>();
            if (historyResponse.getNotifications() != null) {
                itemList.addAll(historyResponse.getNotifications());
            }
            view.showItems(itemList);
        } else {
            if (checkCode != 200 || historyResponse == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = NotificationHelper.getErrorMessage(context, status);
                AccessLogger.getInstance().logServer("Failed to get Device Notification History: " +
                        errMsg, "ERROR: ");
            } else {
                errMsg = NotificationHelper.getErrorMessage(context, historyResponse.getStatus());
                AccessLogger.getInstance().logServer("Error: " + errMsg, "ERROR: ");
            }
            if (errMsg.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showSubtitle(errMsg);
                view.onRefresh();
            }
        }
        view.hideProgress();
    }

    @Override
    public void onRequestError(String error) {
        AccessLogger.getInstance().logServer("onErrorDeviceNotificationList method: " + error, "ERROR: ");
        view.hideProgress();
        view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.onRefresh();
    }

    /**
     * On success only the message is used, shown as a hint, or as an empty hint when the message
     * is null. A success without a notification shows nothing. Errors follow the same 401 redirect
     * rule as the list handlers.
     */
    @Override
    public void onSuccess(Response<NotificationResponse> response) {
        int checkCode = response.code();
        NotificationResponse sharedResponse = response.body();
        int code = (sharedResponse != null) ? resolveErrorCode(sharedResponse.getStatus()) : 710;
        String errMsg;
        if (code == 200) {
            List<String> to = new ArrayList<>();
            NotificationInfo notice = sharedResponse.getNotification();
            if (notice != null) {
                if (notice.getMessage() != null) {
                    view.showHint(notice.getMessage());
                } else {
                    view.showHint("");
                }
            }
        } else {
            if (checkCode != 200 || sharedResponse == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(checkCode);
                status.setMessageResource(response.message());
                errMsg = NotificationHelper.getErrorMessage(context, status);
            } else {
                errMsg = NotificationHelper.getErrorMessage(context, sharedResponse.getStatus());
            }
            if (errMsg.equals(context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else {
                view.showSubtitle(errMsg);
                view.onRefresh();
            }
        }
        view.hideProgress();
    }

    /**
     * Unlike onFailure and onRequestError, this does not call onRefresh.
     */
    @Override
    public void onError(String error) {
        AccessLogger.getInstance().logServer("onErrorGetNotificationDetail method: " + error, "ERROR: ");
        view.hideProgress();
        view.showSubtitle(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * NotificationHelper.getInstance stores the checked items, and the view closes afterwards.
     */
    public void saveNotifications(List<NotificationItem> checkedItems) {
        NotificationHelper.getInstance().saveNotifications(context, checkedItems);
        view.onClose();
    }

    /**
     * Type 0 keeps every type; otherwise an item's notification type must equal type. The item
     * then passes if its detail title equals where, or if the name matched from where equals its
     * page-count name, or if where is the NONE text or empty. For example, type 0 with where ""
     * keeps every item. The result is appended to the view's list, not swapped in. items, each
     * item's type and where must be non-null.
     */
    public void filterNotifications(List<NotificationItem> items, int type, String where) {
        List<NotificationItem> filteredList = new ArrayList<>();
        for (NotificationItem item : items) {
            if (item.getType().getNotificationType() == type || type == 0) {
                PageCountItem mPageCount = PageCountItem.fromName(item.getType().getCountSubType());
                String pageName = NotificationHelper.getPageCountName(context, mPageCount);
                if (NotificationHelper.getNotificationDetailTitle(context, item).equals(where)
                        || NotificationHelper.matchNotificationName(context, where).equals(pageName)
                        || where.equals(context.getString(R.string.NONE)) || where.equals("")) {
                    filteredList.add(item);
                }
            }
        }
        view.appendItems(filteredList);
    }

}
