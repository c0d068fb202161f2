/*
 * Fetches the full group list, stores it and shows its top-level groups in a ListHostView.
 * loadGroups starts the request. A successful result in onGroupsResponse starts CacheGroupsTask,
 * which saves every group as a node map off the main thread. That task then starts
 * BuildGroupListTask, which builds and saves the top-level nodes; when they are ready, the saved
 * sort mode is applied through applySort to set each node's count title, and the nodes are shown.
 * The remaining public methods open the sub-group or search screen or show a dialog, the last two
 * only when the given fragment is the one in the frame container.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.GroupsListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupInfo;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupNodeMap;
import com.galmerio.kfs.client.model.GroupsResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.activities.SearchGroupActivity;
import com.galmerio.kfs.client.ui.activities.SubGroupActivity;
import com.galmerio.kfs.client.ui.device.GroupListFragment;
import com.galmerio.kfs.client.view.ListHostView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

public class GroupListPresenter3 extends SessionHandler implements GroupsListener {

    private ListHostView view;

    private ApiClient2 requester;

    private ApiClient service;

    private Context context;


    public GroupListPresenter3(ListHostView view, Context context) {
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
     * Lets the static BuildGroupListTask read the sort setting through this presenter's context.
     */
    public Context getContext(){
        return this.context;
    }

    /**
     * No connectivity check is made here before the request, unlike loadGroup and saveProfile in
     * the other presenters.
     */
    public void loadGroups(){
        AccessLogger.getInstance().logServer("Getting Group List...", "INFO: ");
        // Shows loading. hideProgress is called only in the error paths and at the end of applySort.
        view.showProgress();
        requester.getDeviceList(this);
    }

    @Override
    public void onGroupsResponse(retrofit2.Response<GroupsResponse> response) {
        int httpCode = response.code();
        String errorMessage;
        GroupsResponse body = response.body();
        // 710 marks a response without a body
        int result = 710;
        if (body != null){
            result = resolveErrorCode(response.body().getStatus());
        }
        // On success the progress indicator stays on; the task chain ends in applySort, which
        // always hides it.
        if (result == 200) {
            AccessLogger.getInstance().logServer("Received Group List.", "INFO: ");
            new CacheGroupsTask(body, view, this).execute();
        } else {
            // Only the HTTP code is checked here. Example: HTTP 200 with no body leaves result at
            // 710, so the else branch calls getErrorMessage(710) and shows the 701 text; HTTP 200
            // with a body whose status resolves to 403 shows the 403 text.
            if (response.code() != 200){
                // Only the code is read back from this status, so the message resource set below
                // has no effect on the shown text.
                ResponseStatus resp = new ResponseStatus();
                resp.setCode(httpCode);
                resp.setMessageResource(response.message());
                errorMessage = getErrorMessage(resp.getCode());
                AccessLogger.getInstance().logServer(
                        "Failed to get Group List: "
                                + errorMessage, "ERROR: ");
            }else{
                errorMessage = getErrorMessage(result);
                AccessLogger.getInstance().logServer("Error: " + errorMessage,
                        "ERROR: ");
            }
            // This presenter's 401 text is UPDATE_USER_ERROR_RESPONSE_MESSAGE_401, so that is the
            // string compared; a 401 result goes to the login screen with no title and no refresh.
            if(errorMessage.equals(context.getString(
                    R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))){
                redirectToLogin(context);
            } else {
                view.showTitle(errorMessage);
                // onRefresh follows the error title here and in onError.
                view.onRefresh();
            }
            view.hideProgress();
        }


    }

    /**
     * Builds nodes only for the ids in the tree's top groups, in that array's order, and saves
     * them as a separate copy through saveGroupTreeCopy. Each id must be in the groups map,
     * because its GroupInfo is used without a null check. The children array is taken from the
     * tree data under the same key. Unlike cacheGroups, sortOrder is not set. If topGroups is
     * null, the result is empty and nothing is saved.
     */
    private List<GroupNode> buildGroupList(GroupsResponse response) {
        TreeMap<String, GroupNode> nodeRegistry = new TreeMap<>();
        String[] deps = response.getGrpTree().getTopGroups();
        TreeMap<String, GroupInfo> groups = response.getGroups();
        List<GroupNode> result = new ArrayList<>();
        if (null != deps) {
            for (String key : deps) {
                GroupNode item = new GroupNode();
                GroupInfo info = groups.get(key);
                item.setKey(key);
                item.setLabel(info.getGroupName());
                item.setExpanded(info.isExternalAccess());
                item.setPosition(info.getGroupLabel());
                String[] value = (String[]) response.getGrpTree().getGrpTreeData().get(key);
                item.setChildren(value);
                item.setLevel(info.getTotalDeviceCount());
                item.setIndex(info.getDevicesCount());
                item.setCount(info.getAssociatedDeviceCount());
                // This first title uses the total device count, the same choice as sort mode 0;
                // applySort later overwrites it with the title for the stored mode.
                item.setParentId(
                            GroupPrefs.getDeviceCountTitle(info.getTotalDeviceCount(), context));
                nodeRegistry.put(key, item);
                result.add(item);
            }

            GroupNodeMap nodeMap = new GroupNodeMap();
            nodeMap.setNodes(nodeRegistry);
            GroupPrefs.getInstance().saveGroupTreeCopy(context, nodeMap);
        }
        return result;
    }


    /**
     * Builds a node for every group in the groups map, ordered by id through the TreeMap, and
     * saves the whole map with saveGroupTree. It runs on CacheGroupsTask's background thread and
     * finishes before buildGroupList starts. A null groups map saves nothing.
     */
    private void cacheGroups(GroupsResponse body) {
        TreeMap<String, GroupNode> nodeRegistry = new TreeMap<>();
        TreeMap<String, GroupInfo> commonMap = body.getGroups();
        // Raw TreeMap: each value is cast to String[] below, so a value of any other type would
        // throw ClassCastException.
        TreeMap treeMap = body.getGrpTree().getGrpTreeData();
        if (null != commonMap) {
            for (String groupId : commonMap.keySet()) {
                GroupInfo info = commonMap.get(groupId);
                GroupNode node = new GroupNode();
                node.setKey(groupId);
                node.setLabel(info.getGroupName());
                node.setExpanded(info.isExternalAccess());
                node.setPosition(info.getGroupLabel());
                node.setSortOrder(info.getGroupType());
                String[] value = (String[]) treeMap.get(groupId);
                node.setChildren(value);
                node.setLevel(info.getTotalDeviceCount());
                node.setIndex(info.getDevicesCount());
                node.setCount(info.getAssociatedDeviceCount());
                node.setParentId(GroupPrefs.getDeviceCountTitle(info.getTotalDeviceCount(),
                        context));

                nodeRegistry.put(groupId, node);
            }
            GroupNodeMap nodeMap = new GroupNodeMap();
            nodeMap.setNodes(nodeRegistry);
            GroupPrefs.getInstance().saveGroupTree(context, nodeMap);
        }
    }

    /**
     * Takes a bare code. Only 400, 401, 403 and 500 have their own text; 404, 710 and every other
     * code fall back to the 701 text.
     */
    private String getErrorMessage(int code) {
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
            case 500:
                errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;
            default:
                errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    @Override
    public void onError(String message) {
        view.hideProgress();
        AccessLogger.getInstance().logServer(message, "ERROR: ");
        view.showTitle(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.onRefresh();
    }

    /**
     * The chosen node is serialized into preferences; the intent itself carries no extras.
     */
    public void openSubGroups(GroupNode item){
        AppPreferences.setKfsSelectedGroupList(
                context, GroupPrefs.getInstance().serializeGroup(item));
        Intent intent = new Intent(context, SubGroupActivity.class);
        view.openIntent(intent);
    }

    /**
     * The mode picks which count feeds each node's title: 0 uses level (total), 1 uses count
     * (associated), and any other value uses index (direct devices). The mode is saved only when
     * the list is non-empty, but hideProgress always runs.
     */
    public void applySort(int mode, List<GroupNode> nodeList){
        if (!nodeList.isEmpty()) {
            view.showProgress();
            // The raw ListIterator needs the cast below, and set writes the same node back, so
            // nodeList must be a list that supports set.
            ListIterator iterator = nodeList.listIterator();
            while (iterator.hasNext()) {
                GroupNode node = (GroupNode)iterator.next();
                if (mode == 0) {
                    node.setParentId(GroupPrefs.getDeviceCountTitle(node.getLevel(), context));
                } else if (mode == 1){
                    node.setParentId(GroupPrefs.getDeviceCountTitle(node.getCount(), context));
                } else {
                    node.setParentId(GroupPrefs.getDeviceCountTitle(node.getIndex(), context));
                }
                iterator.set(node);
            }
            // The mode is stored after the titles change, so the next list build reads it back
            // through getIntSetting.
            GroupPrefs.getInstance().setIntSetting(context, mode);
            view.onClose();
        }
        view.hideProgress();
    }

    /**
     * Shows the dialog and returns true only when the dialog is non-null and the fragment is the
     * one currently in R.id.frame_container; otherwise it returns false and shows nothing.
     */
    public boolean showDialogIfCurrent(android.support.v4.app.FragmentManager manager, GroupListFragment fragment,
                                    android.support.v7.app.AlertDialog dialog) {
        if (null != dialog && fragment.equals(manager.findFragmentById(R.id.frame_container))) {
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Starts the search screen only when the fragment is the one currently in R.id.frame_container
     * and reports whether it did.
     */
    public boolean openSearchIfCurrent(android.support.v4.app.FragmentManager manager, GroupListFragment fragment) {
        if (fragment.equals(manager.findFragmentById(R.id.frame_container))) {
            Intent intent = new Intent(context, SearchGroupActivity.class);
            view.openIntent(intent);
            return true;
        }
        return false;
    }

    // Stores the full group tree, then starts building the root list.
    private static class CacheGroupsTask extends AsyncTask<Void, Integer, Void> {

        GroupsResponse groups;

        ListHostView view;

        GroupListPresenter3 presenter;

        CacheGroupsTask(GroupsResponse response, ListHostView view, GroupListPresenter3 presenter) {
            groups = response;
            this.view = view;
            this.presenter = presenter;
        }

        /**
         * Runs cacheGroups off the main thread; a nested class can call the presenter's private
         * methods directly.
         */
        @Override
        protected Void doInBackground(Void... params) {
            presenter.cacheGroups(groups);
            return null;
        }

        /**
         * onPostExecute runs on the main thread after caching has finished, so the full tree is
         * saved before the top-level build starts.
         */
        @Override
        protected void onPostExecute(Void result) {
            new BuildGroupListTask(groups, view, presenter).execute();
        }
    }

    /**
     * Builds the top-level nodes in the background, then on the main thread applies the stored
     * sort and hands the list to the view.
     */
    private static class BuildGroupListTask extends AsyncTask<Void, Integer, List<GroupNode>> {

        GroupsResponse groups;

        ListHostView view;

        GroupListPresenter3 presenter;

        BuildGroupListTask(GroupsResponse response, ListHostView view, GroupListPresenter3 presenter) {
            groups = response;
            this.view = view;
            this.presenter = presenter;
        }

        @Override
        protected List<GroupNode> doInBackground(Void... params) {
            return presenter.buildGroupList(groups);
        }

        @Override
        protected void onPostExecute(List<GroupNode> result) {
            // The stored mode is re-applied so titles match the last chosen sort. applySort on an
            // empty result only calls hideProgress.
            int mode = GroupPrefs.getInstance().getIntSetting(presenter.getContext());
            presenter.applySort(mode, result);
            // showItems gets the list after applySort has updated each node's title in place.
            view.showItems(result);
        }
    }
}
