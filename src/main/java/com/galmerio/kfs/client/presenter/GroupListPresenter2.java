/*
 * Loads the group hierarchy from the server, caches it through GroupPrefs and drives a
 * CompositeView that lists groups and their children. onGroupsResponse, the GroupsListener
 * callback, first saves every group as a node map, then saves and shows only the top-level groups.
 * A server or HTTP error becomes a localized message, or a login redirect for 401. selectGroup
 * stores the picked group in AppPreferences, and loadGroups then reads that selection back on a
 * worker thread and lists its children from the tree loaded through GroupPrefs. The navigation and
 * dialog methods act only while the given fragment is the one in the frame container.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import retrofit2.Response;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.GroupsListener;
import com.galmerio.kfs.client.model2.ChildGroupScope;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupInfo;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupNodeMap;
import com.galmerio.kfs.client.model.GroupsResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.activities.GroupDetailsActivity;
import com.galmerio.kfs.client.ui.activities.SearchGroupActivity;
import com.galmerio.kfs.client.ui.device.GroupListFragment2;
import com.galmerio.kfs.client.view.CompositeView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

public class GroupListPresenter2 extends SessionHandler implements GroupsListener {

    private Context context;
    private CompositeView view;
    /**
     * Built from service in initServices, which the constructor calls, so both fields are set
     * before any request or callback runs.
     */
    private ApiClient2 groupStore;
    private ApiClient service;

    public GroupListPresenter2(CompositeView view2, Context context2) {
        this.view = view2;
        this.context = context2;
        initServices();
    }

    public Context getContext() {
        return this.context;
    }

    public CompositeView getView() {
        return this.view;
    }

    private void initServices() {
        this.service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(this.context), this.context);
        this.groupStore = new ApiClient2(this.service.getService());
    }

    @Override
    public void onGroupsResponse(Response<GroupsResponse> response) {
        // The HTTP code from response.code() and the status code inside the body are separate values.
        // A null body falls back to 710, so it takes the error branch.
        int responseCode = response.code();
        GroupsResponse groupsResponse = response.body();
        int statusCode = groupsResponse != null ? resolveErrorCode(groupsResponse.getStatus()) : 710;
        // Success is judged only by the body status, so HTTP 200 with body status 200 stores the
        // tree, shows the list, then hides the progress.
        if (statusCode == 200) {
            AccessLogger.getInstance().logServer("Received Group List.", "INFO: ");
            // storeGroupList runs first so the full node map, with every group and its child ids,
            // is saved before the top level is shown; getChildGroups later looks children up in a
            // map loaded through GroupPrefs.
            storeGroupList(groupsResponse);
            showGroupList(groupsResponse);
            this.view.hideProgress();
        } else {
            String errorMessage;
            // A non-200 HTTP code wins over the body status; for example HTTP 500 gives the
            // internal-server-error text whatever the body says. The ResponseStatus here only
            // carries the code into getErrorMessage.
            if (response.code() != 200) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(responseCode);
                status.setMessageResource(response.message());
                errorMessage = getErrorMessage(status.getCode());
                AccessLogger.getInstance().logServer("Failed to get Group List: " + errorMessage, "ERROR: ");
            } else {
                // HTTP was 200 here, so the body status decides; a null body gives 710, which
                // falls to the generic message.
                errorMessage = getErrorMessage(statusCode);
                AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
            }
            // The 401 case is found by comparing message text, because getErrorMessage maps code
            // 401 to exactly this string; any other message becomes the view title.
            if (errorMessage.equals(this.context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(this.context);
            } else {
                this.view.showTitle(errorMessage);
            }
            this.view.hideProgress();
        }
    }

    private void showGroupList(GroupsResponse groupsResponse) {

        // Builds nodes for the top-level groups only, keeping the server's order for the view,
        // plus a key-sorted TreeMap of the same nodes for saveGroupTreeCopy.
        TreeMap<String, GroupNode> groupTree = new TreeMap<String, GroupNode>();
        String[] nodes = groupsResponse.getGrpTree().getTopGroups();
        TreeMap<String, GroupInfo> groups = groupsResponse.getGroups();
        GroupNode node;

        List<GroupNode> groupNodes = new ArrayList<GroupNode>();
        for (int i = 0; i < nodes.length; i++) {
            node = new GroupNode();
            // Each top-group id needs an entry in getGroups(), because the looked-up GroupInfo is
            // used without a check; the node key is the group's own id, not the map key.
            node.setLabel(groups.get(nodes[i]).getGroupName());
            node.setKey(groups.get(nodes[i]).getGroupId());
            node.setExpanded(groups.get(nodes[i]).isExternalAccess());
            // The child ids are cast to a String array, so the tree data must hold arrays for
            // these keys.
            node.setChildren((String[]) groupsResponse.getGrpTree().getGrpTreeData().get(nodes[i]));
            groupTree.put(nodes[i], node);
            groupNodes.add(node);
        }

        GroupNodeMap map = new GroupNodeMap();
        map.setNodes(groupTree);
        GroupPrefs.getInstance().saveGroupTreeCopy(context, map);
        view.showItemList(groupNodes);
    }

    private void storeGroupList(GroupsResponse groupsResponse) {

        // Saves every group, not only the top level, as a node keyed by its map key, with name,
        // external-access flag, getGroupLabel as position and child ids; when getGroups() is null
        // nothing is saved.
        TreeMap<String, GroupNode> groupTree = new TreeMap<String, GroupNode>();
        TreeMap<String, GroupInfo> groups = groupsResponse.getGroups();
        // getGrpTree() is used before the null check on groups, so the tree must be present.
        TreeMap childTree = groupsResponse.getGrpTree().getGrpTreeData();
        if (groups != null) {

            for (String key : groups.keySet()) {

                GroupInfo info = groups.get(key);
                GroupNode node = new GroupNode();
                node.setKey(key);
                node.setLabel(info.getGroupName());
                node.setExpanded(info.isExternalAccess());
                node.setPosition(info.getGroupLabel());
                node.setChildren((String[]) childTree.get(key));
                groupTree.put(key, node);

            }

            GroupNodeMap nodeMap = new GroupNodeMap();
            nodeMap.setNodes(groupTree);
            GroupPrefs.getInstance().saveGroupTree(context, nodeMap);
        }
    }

    /**
     * Maps a status code to a localized message; codes other than 400, 401, 403 and 500, including
     * 404 and the 710 fallback, give the generic HTTP_STATUS_CODE_701 text.
     */
    private String getErrorMessage(int code) {
        if (code == 400) {
            return this.context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (code == 401) {
            return this.context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (code == 403) {
            return this.context.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (code == 500) {
            return this.context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            return this.context.getString(R.string.HTTP_STATUS_CODE_701);
        }
    }

    /**
     * Transport failure: hides progress first, logs the error and shows the generic message;
     * unlike a 401 response it never redirects to login.
     */
    @Override
    public void onError(String error) {
        this.view.hideProgress();
        AccessLogger.getInstance().logServer(error, "ERROR: ");
        this.view.showTitle(this.context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Stores the group, serialized, under the selected-group preference that getChildGroups and
     * GroupLoadTask read back, so call this before loadGroups.
     */
    public void selectGroup(GroupNode group) {
        AppPreferences.setKfsSelectedGroupList(this.context, GroupPrefs.getInstance().serializeGroup(group));
        this.view.showItem(group);
    }

    public void loadGroups() {
        // The child list is built in doInBackground and reaches the view in onPostExecute on the
        // main thread.
        new GroupLoadTask(this).execute(new Void[0]);
    }

    // Loads the child groups of the selected group off the main thread.
    private static class GroupLoadTask extends AsyncTask<Void, Void, List<GroupNode>> {
        GroupListPresenter2 presenter;

        GroupLoadTask(GroupListPresenter2 presenter2) {
            this.presenter = presenter2;
        }

        @Override
        protected List<GroupNode> doInBackground(Void... voids) {
            return this.presenter.getChildGroups();
        }

        @Override
        protected void onPostExecute(List<GroupNode> groups) {
            applyLoadedGroups(groups);
        }

        protected void applyLoadedGroups(List<GroupNode> groups) {
            // The selected group is read again here only for its label, used as the subtitle above
            // the child list.
            GroupNode group = GroupPrefs.getInstance().parseGroup(AppPreferences.getKfsSelectedGroupList(this.presenter.getContext()));
            this.presenter.getView().showSubtitle(group.getLabel());
            this.presenter.getView().showItemList(groups);
            this.presenter.getView().hideProgress();
        }
    }

    /**
     * Returns the selected group's children in the order of its child-id array, each looked up in
     * the tree from loadGroupTree; a selection with no children gives an empty list. Runs on the
     * worker thread of GroupLoadTask.
     */
    public List<GroupNode> getChildGroups() {
        List<GroupNode> groups = new ArrayList<GroupNode>();
        GroupNode node = GroupPrefs.getInstance().parseGroup(AppPreferences.getKfsSelectedGroupList(this.context));
        GroupNodeMap nodeMap = GroupPrefs.getInstance().loadGroupTree(this.context);
        if (node.getChildren() != null) {
            for (String nodeId : node.getChildren()) {
                groups.add((GroupNode) nodeMap.getNodes().get(nodeId));
            }

            return groups;
        }
        return groups;
    }

    public boolean navigateToGroupDetails(String selectedGroupId, FragmentManager fm, Fragment frag) {
        // Acts only when an id is given and frag is the fragment now in R.id.frame_container;
        // false tells the caller nothing was opened.
        if (selectedGroupId == null || !frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        Intent intent = new Intent(this.context, GroupDetailsActivity.class);
        intent.putExtra("KEY_GROUP_ID", selectedGroupId);
        this.view.openIntent(intent);
        return true;
    }

    public boolean showDialog(FragmentManager fm, GroupListFragment2 frag, AlertDialog dialog) {
        // Shows the dialog only when it exists and frag is the fragment in the frame container.
        if (dialog == null || !frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        dialog.show();
        return true;
    }

    /**
     * With an empty list, nothing runs: showProgress is not called, and the mode is not saved.
     */
    public void applyDisplayMode(int mode, List<GroupNode> groups) {
        if (!groups.isEmpty()) {
            this.view.showProgress();
            ChildGroupScope scope = null;
            ListIterator<GroupNode> itr = groups.listIterator();
            while (itr.hasNext()) {
                GroupNode group = itr.next();
                // Mode picks which value feeds the title stored through setParentId: 0 uses
                // getLevel, 1 getCount, any other value getIndex, each with its own
                // ChildGroupScope. For example mode 1 over three groups gives each its count
                // title, shows INCLUDE_ASSOCIATED_CHILD_GROUP and saves 1.
                if (mode == 0) {
                    group.setParentId(GroupPrefs.getDeviceCountTitle(group.getLevel(), this.context));
                    scope = ChildGroupScope.INCLUDE_ALL_CHILD_GROUP;
                } else if (mode == 1) {
                    group.setParentId(GroupPrefs.getDeviceCountTitle(group.getCount(), this.context));
                    scope = ChildGroupScope.INCLUDE_ASSOCIATED_CHILD_GROUP;
                } else {
                    group.setParentId(GroupPrefs.getDeviceCountTitle(group.getIndex(), this.context));
                    scope = ChildGroupScope.NOT_INCLUDE_CHILD_GROUP;
                }
                // Puts the same, already changed object back, so the caller's list is edited in
                // place.
                itr.set(group);
            }
            // scope holds the value from the last group; since mode is fixed for the loop, every
            // group sets the same scope.
            if (scope != null) {
                this.view.showInfo(scope);
            }
            GroupPrefs.getInstance().setIntSetting(this.context, mode);
            this.view.hideProgress();
        }
    }

    public boolean navigateToSearchGroup(FragmentManager fm, GroupListFragment2 frag) {
        // Opens the search screen only when frag is the fragment in the frame container; otherwise
        // returns false.
        if (!frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        Intent intent = new Intent(this.context, SearchGroupActivity.class);
        this.view.openIntent(intent);
        return true;
    }

    public boolean addGroupItem(FragmentManager fm, GroupListFragment2 frag, GroupNode group) {
        // Same frame-container check as the other navigation methods; on success frag opens its
        // task status for the group.
        if (!frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        frag.openTaskStatus(group);
        return true;
    }

    public boolean removeGroupItem(FragmentManager fm, GroupListFragment2 frag, GroupNode group) {
        if (!frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        frag.openNotifications(group);
        return true;
    }

    public boolean updateGroupItem(FragmentManager fm, GroupListFragment2 frag, GroupNode group) {
        if (!frag.equals(fm.findFragmentById(R.id.frame_container))) {
            return false;
        }
        frag.openDevices(group);
        return true;
    }

    public boolean isSelectedGroup(GroupNode group) {
        // Compares only keys against the group saved through saveGroup; with nothing saved the
        // result is false.
        GroupNode node = GroupPrefs.getInstance().loadGroup(this.context);
        return node != null && node.getKey().equals(group.getKey());
    }

    public void toggleSelectedGroup(GroupNode group) {
        if (isSelectedGroup(group)) {
            // Choosing the saved group again clears it by saving null; any other group replaces
            // it.
            GroupPrefs.getInstance().saveGroup(this.context, (GroupNode) null);
        } else {
            GroupPrefs.getInstance().saveGroup(this.context, group);
        }
    }

    public void setShowSubGroups(boolean enabled) {
        GroupPrefs.getInstance().setSettingEnabledAlt(this.context, enabled);
    }
}
