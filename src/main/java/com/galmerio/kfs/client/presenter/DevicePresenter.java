/*
 * Turns the server's device list into a map from management-status text to devices and hands that
 * map and its key names to the view. loadDeviceList picks the group key from the fragment's
 * arguments, a saved group or the last group, then requests the list for that key and the
 * fragment's filter. Later calls take the map back from the view: requestStatusUpdate and
 * retrieveSnapshots send only devices whose isSelected flag is set, filterDevices narrows what is
 * shown, and getDevicesForGroups flattens chosen buckets. A successful status change reloads the
 * list; a successful snapshot request saves the settings and starts RetrieveSnapshotsActivity.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.DeviceListListener;
import com.galmerio.kfs.client.api.callbacks.DeleteStatusListener;
import com.galmerio.kfs.client.api.callbacks.DevicesSnapshotListener;
import com.galmerio.kfs.client.model2.DeviceState;
import com.galmerio.kfs.client.model2.DeviceStatus;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.DeviceStatusHelper;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.DeleteStatusResponse;
import com.galmerio.kfs.client.model.DeviceIdsRequest;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.DeviceListResponse;
import com.galmerio.kfs.client.model.DeviceStatusRequest;
import com.galmerio.kfs.client.model.DevicesSnapshotResponse;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.device.DeviceListFragment;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotsActivity;
import com.galmerio.kfs.client.ui.activities.SearchDeviceActivity;
import com.galmerio.kfs.client.view.GroupedPickerView;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Presenter for the device list screen: loads devices for the current group, groups them by
 * management status text, changes management status and starts snapshot retrieval. Each request
 * calls view.showProgress() and every exit path ends in view.dismissProgress().
 */
public class DevicePresenter extends SessionHandler implements DeviceListListener, DeleteStatusListener, DevicesSnapshotListener {
    /**
     * Supplies the arguments bundle and the filter object used for the list request.
     */
    private DeviceListFragment screen;
    private GroupedPickerView view;
    private Context context;
    private ApiClient2 deviceApi;
    private ApiClient apiClient;

    public DevicePresenter(GroupedPickerView view, Context context, DeviceListFragment screen) {
        this.view = view;
        this.context = context;
        this.screen = screen;

        initServices();

    }

    private void initServices() {
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        deviceApi = new ApiClient2(apiClient.getService());
    }

    public void loadDeviceList() {

        view.showProgress();
        AccessLogger.getInstance().logServer("Getting Device List...", "INFO: ");

        //GET GROUP FROM ARGUMENT BUNDLE
        String currentGroup = null;
        // A non-null bundle means a group was picked elsewhere; its string is parsed by
        // GroupPrefs, and currentGroup is then replaced by that group's key.
        Bundle arguments = screen.getArgumentsBundle();

        if (arguments != null) { // Selecting other group
                currentGroup = arguments.getString("KEY_CURRENT_GROUP_ITEM");
                GroupNode group = GroupPrefs.getInstance().parseGroup(currentGroup);

                // The group's label is passed to the view through showError in each of the three
                // branches.
                view.showError(group.getLabel());
                AccessLogger.getInstance().logServer("Group: "+group.getLabel(), "INFO: ");

                currentGroup = group.getKey();

        }else{
            GroupNode group = GroupPrefs.getInstance().loadGroup(context);
            if (group!=null) { // Selecting from group list
                //get current selection from preference
                view.showError(group.getLabel());
                AccessLogger.getInstance().logServer("Group: "+group.getLabel(), "INFO: ");
                currentGroup = group.getKey();
            } else { // Not selecting any group
                // No saved group selection, so the last group from GroupPrefs is used instead.
                group = GroupPrefs.getInstance().loadLastGroup(context);
                view.showError(group.getLabel());
                AccessLogger.getInstance().logServer("Group: "+group.getLabel(), "INFO: ");
                currentGroup = group.getKey();
            }
        }

        //Requesting Data here  - Device List
        boolean connected = SessionHelper.checkNetworkConnected(context);

        if(connected){
            //get Device List data here
            if (currentGroup != null && !currentGroup.isEmpty() ) {
                deviceApi.fetchItemWithFilter(currentGroup , screen.createFilter(),this);
            } else {
                AccessLogger.getInstance().logServer("Group ID is null or empty, maybe incomplete procedure for moving user to other group...", "INFO: ");
                view.showGrouped(new HashMap<String, List<DeviceInfo2>>());
                view.dismissProgress();
            }
        }else{
            view.dismissProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
            view.clearList();

        }
    }

    @Override
    public void onSuccess(retrofit2.Response<DeviceListResponse> response) {
        int code = response.code();
        DeviceListResponse body = response.body();
        // resolveErrorCode reads the body's status; a missing body gives 710 so the error branch
        // runs.
        int statusCode = body != null ? resolveErrorCode(body.getStatus()) : 710;
        String error = "";

        if (statusCode == 200) {
            AccessLogger.getInstance().logServer("Received Device List.", "INFO: ");

            List<DeviceInfo2> devices = new ArrayList<>(); // list of all items
            HashMap<String, List<DeviceInfo2>> groupedItems = new HashMap<String, List<DeviceInfo2>>();
            List<String> names = new ArrayList<>();

            // When the body has no device list, nothing is shown but progress is still dismissed
            // below.
            if (body.getDevices() != null) {
                groupDevices(body, devices, groupedItems);

                // Names come from the HashMap's key set, so their order follows the map, not the
                // server's device order.
                collectKeys(groupedItems, names);
                view.showNames(names);

                // Updating parsed JSON data into ListView
                view.showGrouped(groupedItems);
            }

        } else {

            if (code != 200 || body == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(response.message());
                String message = toErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to get Device List: " + message, "ERROR: ");
                error = message;
            } else {

                ResponseStatus status = body.getStatus();
                error = toErrorMessage(status);

                AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            }

            // Matches only the case-401 text of this class's toErrorMessage, which returns this
            // GET_USER 401 string.
            if (error.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {

                redirectToLogin(context);

            } else{
                view.showMessage(error);
                view.clearList();
            }

        }
        view.dismissProgress();

    }

    /**
     * Appends to names without clearing it, in the map's key iteration order.
     */
    private void collectKeys(HashMap<String, List<DeviceInfo2>> groupedItems, List<String> names) {
        Iterator<String> iterator = groupedItems.keySet().iterator();
        while (iterator.hasNext()) {
            names.add(iterator.next());
        }
    }

    /**
     * Copies the response devices into the caller's list, then files each one into its bucket.
     */
    private void groupDevices(DeviceListResponse body, List<DeviceInfo2> devices, HashMap<String, List<DeviceInfo2>> groupedItems) {
        devices.addAll(body.getDevices());
        Iterator<DeviceInfo2> data = devices.iterator();
        while (data.hasNext()) {
            DeviceInfo2 item = data.next();
            addDeviceToGroup(groupedItems, item);
        }
    }

    /**
     * Bucket key is the management-status text, so devices whose statuses give the same text share
     * a bucket. Each call puts a fresh copy with the device appended: two devices with the same
     * text give first [d1], then [d1, d2].
     */
    private void addDeviceToGroup(HashMap<String, List<DeviceInfo2>> groupedItems, DeviceInfo2 item) {
        String key = DeviceStatusHelper.getManagementStatusText(item.getManagementStatus(), context);

        List<DeviceInfo2> children = groupedItems.get(key);
        List<DeviceInfo2> temp  = new ArrayList<>();
        if(children != null) {
            temp.addAll(children);
        }
        temp.add(item);
        groupedItems.put(key, temp);
    }

    private String toErrorMessage(ResponseStatus status) {
        String error;
        switch (status.getCode()) {

            case 400:
                error = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
                break;

            // This uses the GET_USER 401 string, which the redirect checks compare against.
            case 401:
                error = context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
                break;

            case 403:
                // 403 and 404 use the group-details texts in this presenter.
                error = context.getString(R.string.GET_GROUP_DETAILS_ERROR_403_MESSAGE);
                break;

            case 404:
                error = context.getString(R.string.GET_GROUP_DETAILS_ERROR_404_MESSAGE );
                break;

            case 500:
                error = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
                break;

            default:
                error = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return error;
    }

    @Override
    public void onError(String message) {
        // Callback for a failed device-list request; it clears the list as the offline path of
        // loadDeviceList does.
        AccessLogger.getInstance().logServer("onErrorGetDeviceList method: "+message, "ERROR: ");
        view.dismissProgress();
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
        view.clearList();
    }

    //=========================================== CHANGE_MANAGEMENT STATUS==========================================
    public void requestStatusUpdate(List<String> names, HashMap<String, List<DeviceInfo2>> groupedItem, DeviceState deviceState) {
        DeviceState state =deviceState;
        view.showProgress();
        List<DeviceInfo2> selectedDevices = null;

        boolean connected = SessionHelper.checkNetworkConnected(context);

        if (connected) {
            // collect the selected devices of the given groups

            selectedDevices = new ArrayList<>();
            for (String groupname : names) {
                // Each name must be a key of groupedItem, since the bucket's iterator is taken
                // without a null check.
                ListIterator<DeviceInfo2> iter = groupedItem.get(groupname).listIterator();
                while (iter.hasNext()) {
                    DeviceInfo2 device = iter.next();
                    if (device.isSelected()) {
                        selectedDevices.add(device);
                    }
                }
            }
            selectedDevices.isEmpty();
            sendManagementStatus( state, selectedDevices);
        } else {
            view.dismissProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));

        }

    }

    /**
     * Builds the id array in the order of selectedDevices and targets state.getCode(); the answer
     * comes back in onDeleteStatusResponse. This method itself calls no showProgress.
     */
    public void sendManagementStatus(DeviceState state, List<DeviceInfo2> selectedDevices) {

        AccessLogger.getInstance().logServer("Updating Management Status...", "INFO: ");

        String[] deviceIds = new String[selectedDevices.size()];

        Iterator<DeviceInfo2> data = selectedDevices.iterator();
        int i = 0;
        while (data.hasNext()) {
            DeviceInfo2 item = data.next();
            deviceIds[i] = item.getDeviceId();
            i++;
        }

        DeviceStatusRequest deviceStatusRequest = new DeviceStatusRequest();
        deviceStatusRequest.setDeviceIds(deviceIds);
        deviceStatusRequest.setTargetStatus(state.getCode());

        deviceApi.submitDocument(deviceStatusRequest,this);
    }

    @Override
    public void onDeleteStatusResponse(retrofit2.Response<DeleteStatusResponse> response) {

        int code = response.code();
        DeleteStatusResponse body = response.body();
        // Here the code is read straight from the body's status rather than through
        // resolveErrorCode; a missing body still gives 710.
        int statusCode = body != null?body.getStatus().getCode():710;
        String error="";

        if(statusCode == 200){
            AccessLogger.getInstance().logServer("Finished updating the Management Status.", "INFO: ");
            // On success the list is fetched again, which calls showProgress and starts a new
            // request.
            loadDeviceList();

        }else{

            if (code != 200 || body == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(response.message());
                String message = toErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to update the Management Status:" + message, "ERROR: ");
                error = message;
            }else {

                ResponseStatus status = body.getStatus();
                 error = toErrorMessage(status);

                AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            }


            // Redirects only when toErrorMessage returned the GET_USER 401 text.
            if (error.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);

            } else {
                view.showMessage(error);
            }
        }
        view.dismissProgress();
    }

    @Override
    public void onFailure(String message) {
        view.dismissProgress();
        AccessLogger.getInstance().logServer(message, "ERROR: ");
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Returns true only when currentFragment is the fragment now in frame_container; the items are
     * saved through DeviceStatusHelper before SearchDeviceActivity is opened.
     */
    public boolean showSearchDevice(android.support.v4.app.FragmentManager fragmentManager, DeviceListFragment currentFragment, List<DeviceInfo2> items) {
        Object dialogFragment = fragmentManager.findFragmentById(R.id.frame_container);

        // only act when the given fragment is the one currently shown
        if (currentFragment.equals(dialogFragment)) {

            Intent i = new Intent(context, SearchDeviceActivity.class);
            DeviceStatusHelper.getInstance().saveDevices(context, items);
            view.openIntent(i);
            return true;
        }
        return false;
    }

    /**
     * Joins the named buckets in the order of names, selected or not; each name must be a key,
     * since the bucket is iterated without a null check.
     */
    public List<DeviceInfo2> getDevicesForGroups(List<String> names,  HashMap<String, List<DeviceInfo2>> groupedItems) {
        List<DeviceInfo2>selectedItems = new ArrayList<>();
        Iterator<String> name = names.iterator();
        while (name.hasNext()) {

            String title = name.next();
            List<DeviceInfo2> items = groupedItems.get(title);
            for (DeviceInfo2 device : items){
                selectedItems.add(device);
            }
        }

        return selectedItems;
    }

    /**
     * Walks every bucket, not just chosen names, and collects ids of selected devices in map
     * order.
     */
    public void retrieveSnapshots(HashMap<String, List<DeviceInfo2>> groupedItem){

        view.showProgress();
        AccessLogger.getInstance().logServer("Retrieving snapshot...", "INFO: ");
        boolean connected = SessionHelper.checkNetworkConnected(context);

        if (connected) {
            DeviceIdsRequest deviceIdsRequest = new DeviceIdsRequest();
            List<String> selectedItems = new ArrayList<>();
            boolean isOfflineSelected = false;

            Iterator<String> groupNameIter = groupedItem.keySet().iterator();
            while (groupNameIter.hasNext()) {
                String groupName = groupNameIter.next();
                List<DeviceInfo2> deviceList = groupedItem.get(groupName);

                for (DeviceInfo2 device : deviceList){

                    if (device.isSelected()) {

                        selectedItems.add(device.getDeviceId());

                        // Once one selected device has OFFLINE status the flag stays true; later
                        // devices are not checked.
                        if (!isOfflineSelected) {
                            if (device.getStatusType() == DeviceStatus.OFFLINE.getCode()) {
                                isOfflineSelected = true;
                            }
                        }
                    }
                }
            }

            deviceIdsRequest.setDeviceIds(selectedItems);

            // The offline flag is passed along with the request and comes back to onSuccess as
            // isOfflineExist.
            deviceApi.sendMessage(deviceIdsRequest,isOfflineSelected,this);


        } else {

            view.dismissProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));

        }

    }

    @Override
    public void onSuccess(retrofit2.Response<DevicesSnapshotResponse> response, boolean isOfflineExist) {
        int code = response.code();
        DevicesSnapshotResponse body  = response.body();
        // A missing body gives 710 and takes the error branch.
        int statusCode = body != null?body.getStatus().getCode():710;
        String error="";
        if (statusCode == 200) {
            AccessLogger.getInstance().logServer("Starting Snapshot wizard...", "INFO: ");
            // The settings are saved through SnapshotHelper before the activity starts.
            SnapshotHelper.getInstance().saveSnapshotSettings(context, body);

            Intent i = new Intent(context, RetrieveSnapshotsActivity.class);
            i.putExtra("DEVICE_OFFLINE_STATUS_EXIST", isOfflineExist);
            // Request code 100 marks the result of this activity.
            view.startForResult(i, 100);


        } else {
            if (code != 200 || body == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(code);
                status.setMessageResource(response.message());
                String message = toErrorMessage(status);
                AccessLogger.getInstance().logServer("Failed to start Snapshot wizard: " + message, "ERROR: ");
                error = message;
            }else {

                ResponseStatus status = body.getStatus();
                // Errors reported in the body are worded by SnapshotHelper, while HTTP-level
                // errors still use toErrorMessage; the 401 check below compares against the
                // GET_USER 401 text.
                error = SnapshotHelper.getSnapshotErrorMessage(context, status);

                AccessLogger.getInstance().logServer("Error: " + error, "ERROR: ");
            }


            if (error.equals(context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);

            } else {
                view.showMessage(error);
            }
        }
        view.dismissProgress();

    }

    @Override
    public void onRequestError(String message) {
        // Callback for a failed snapshot request; unlike onError, the list is kept.
        AccessLogger.getInstance().logServer("onErrorSelectedDeviceRetrieveResponse method: "+ message, "ERROR: ");
        view.dismissProgress();
        view.showMessage(context.getString(R.string.HTTP_STATUS_CODE_701));

    }

    // -1 for either filter means it is not applied
    public void filterDevices(int managementStatus, int statusCode,  HashMap<String, List<DeviceInfo2>> groupedItems  ) {

        // Only the else branch fills this map; with both filters at -1 the original map is shown.
        HashMap<String, List<DeviceInfo2>> filteredItems = new HashMap<>() ;
        List<String> names = new ArrayList<>();

        // Both filters off: shows the given map unchanged, with names in its key order.
        if (managementStatus == -1 && statusCode == -1) {

            collectKeys(groupedItems, names);
            view.showGroupedWithOrder(groupedItems, names);
        } else {

            Iterator<Map.Entry<String, List<DeviceInfo2>>> hmIterator = groupedItems.entrySet().iterator();

            while (hmIterator.hasNext()) {
                List<DeviceInfo2> deviceList = new ArrayList<>();
                // Converting to Map.Entry so that we get the key and value separately
                Map.Entry<String,List<DeviceInfo2>> group = hmIterator.next();

                //filter status
                if (statusCode != -1){
                    // Keeps only devices whose getStatusType equals statusCode.
                    for (DeviceInfo2 device : group.getValue()){
                        if(device.getStatusType() == statusCode ){
                            deviceList.add(device);
                        }

                    }
                }else{
                    deviceList.addAll(group.getValue());
                }

                //filter by management status
                if (managementStatus != -1
                    && !DeviceStatusHelper.getManagementStatusText(managementStatus, context).equals(group.getKey())){
                    // Bucket keys were made from getManagementStatusText in addDeviceToGroup, so
                    // the match is by that same text; a bucket with any other text is skipped
                    // whole.
                    continue;
                }

                // Buckets left empty by the status filter are dropped, so the view gets no empty
                // group.
                if (!deviceList.isEmpty()) {
                    filteredItems.put(group.getKey(),deviceList);
                }
            }

            collectKeys(filteredItems, names);
            view.showGroupedWithOrder(filteredItems, names);
        }

    }

    /**
     * Key 0 means MANAGED and key 1 means UNMANAGED. Any other key does nothing, and no showProgress or
     * dismissProgress is called.
     */
    public void applyManagementStatus(int key, List<String> names, HashMap<String, List<DeviceInfo2>> groupedItems_d) {

        // Each case starts requestStatusUpdate, which shows progress and, when connected, sends
        // the selected devices.
        switch (key){
            case 0:
                requestStatusUpdate(names, groupedItems_d, DeviceState.MANAGED);
                break;

            case 1:
                requestStatusUpdate(names, groupedItems_d, DeviceState.UNMANAGED);
                break;

        }
    }


    /**
     * Returns false when dialog is null or parent_fragment is not the fragment in frame_container;
     * the dialog is shown only in the true case.
     */
    public boolean showDialogIfCurrent(android.support.v4.app.FragmentManager fragmentManager, DeviceListFragment parent_fragment, android.support.v7.app.AlertDialog dialog) {

        if (dialog!=null) {
            Object dialogFragment = fragmentManager.findFragmentById(R.id.frame_container);

            // only show when the given fragment is the one currently shown
            if (parent_fragment.equals(dialogFragment)) {
                dialog.show();
                return true;
            }
        }
        return false;
    }
}
