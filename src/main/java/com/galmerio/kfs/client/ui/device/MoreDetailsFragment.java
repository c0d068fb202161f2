/*
 * Shows a device's extra details and lets the user open an editor for them. onViewCreated creates
 * the presenter and asks it to load data for deviceId. The presenter answers through the
 * FieldFormView callbacks, each of which writes one string into a TextView; the custom-field,
 * description and location callbacks also record the value in otherDetails. The floating-button
 * handler serializes that map into an Intent for EditDeviceOtherDetailsActivity, and a matching
 * result from that activity triggers a reload. userRole must be read in onCreateView, before
 * bindViews runs, because bindViews uses it to hide the custom fields from customers.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.labels.KeyValueMap;
import com.galmerio.kfs.client.model2.CustomerDeviceField;
import com.galmerio.kfs.client.model2.CustomerDeviceFieldLabel;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.presenter.DeviceOtherDetailsPresenter;
import com.galmerio.kfs.client.ui.activities.EditDeviceOtherDetailsActivity;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.client.view.FieldFormView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.HashMap;

public class MoreDetailsFragment extends BaseFragment implements FieldFormView, FabClickListener {

    /**
     * Set in onCreateView and used as the context for the session lookup, the presenter, dialogs
     * and snackbars; getActivity() must return a PermissionActivity or the cast throws.
     */
    private PermissionActivity activity;
    private DeviceOtherDetailsPresenter presenter;
    private String deviceId;
    /**
     * Key-to-value map handed to the edit screen; built with keys from CustomerDeviceField and
     * CustomerDeviceFieldLabel, then overwritten entry by entry as the presenter delivers values.
     */
    private HashMap<String, String> otherDetails;
    private UserRole userRole;

    public static MoreDetailsFragment newInstance () {
        return new MoreDetailsFragment();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PermissionActivity) getActivity();
        // Stays an empty string when the fragment has no arguments; if arguments exist without
        // KEY_ID, Bundle.getString gives null instead.
        deviceId = "";
        if (getArguments() != null) {
            deviceId = getArguments().getString("KEY_ID");
        }
        // Assumes a session account is available, since its role setting is read without a null
        // check; the role must be known before onViewCreated calls bindViews.
        userRole = SessionHelper.getUserRole(SessionHelper.getInstance().getSessionAccount(activity).getRoleSetting());
        return inflater.inflate(R.layout.fragment_device_more_details, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Built before the presenter is created and asked to load, because the setters below put
        // into this map and would fail on a null field if called back first.
        otherDetails = KeyValueMap.buildKeyMap(CustomerDeviceField.values(), CustomerDeviceFieldLabel.values());
        presenter = new DeviceOtherDetailsPresenter(this, activity);
        presenter.loadOtherDetails(deviceId);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request code 1, the one onFabClick uses, together with result code 1;
        // any other result keeps the current values on screen.
        if (requestCode == 1 && resultCode == 1) {
            presenter.loadOtherDetails(deviceId);
        }
    }

    /**
     * Bound by bindViews; each is filled by a FieldFormView callback whose name differs from the
     * view, for example setTitle writes lastUpdate, setOwner writes macAddress, setPath writes
     * ipAddress and setStatus writes subnetMask.
     */
    TextView lastUpdate;
    TextView modelName;
    TextView printSpeed;
    TextView equipId;
    TextView ipAddress;
    TextView macAddress;
    TextView hostName;
    TextView subnetMask;
    TextView defaultGateway;
    TextView registrationType;
    TextView registrationComponentId;
    TextView managementStatus;
    TextView registrationDate;
    TextView customField1Label;
    TextView customField2Label;
    TextView customField3Label;
    TextView customField1Value;
    TextView customField2Value;
    TextView customField3Value;
    TextView description;
    TextView location;

    public void bindViews (View view) {
        lastUpdate = (TextView) view.findViewById(R.id.last_update);
        modelName = (TextView) view.findViewById(R.id.model_name);
        printSpeed = (TextView) view.findViewById(R.id.print_speed);
        equipId = (TextView) view.findViewById(R.id.equip_id);
        ipAddress = (TextView) view.findViewById(R.id.ip_address);
        macAddress = (TextView) view.findViewById(R.id.mac_address);
        hostName = (TextView) view.findViewById(R.id.host_name);
        subnetMask = (TextView) view.findViewById(R.id.subnet_mask);
        defaultGateway = (TextView) view.findViewById(R.id.default_gateway);
        registrationType = (TextView) view.findViewById(R.id.registration_type);
        registrationComponentId = (TextView) view.findViewById(R.id.registration_component_id);
        managementStatus = (TextView) view.findViewById(R.id.management_status);
        registrationDate = (TextView) view.findViewById(R.id.registration_date);
        customField1Label = (TextView) view.findViewById(R.id.custom_field_1_label);
        customField2Label = (TextView) view.findViewById(R.id.custom_field_2_label);
        customField3Label = (TextView) view.findViewById(R.id.custom_field_3_label);
        customField1Value = (TextView) view.findViewById(R.id.custom_field_1_value);
        customField2Value = (TextView) view.findViewById(R.id.custom_field_2_value);
        customField3Value = (TextView) view.findViewById(R.id.custom_field_3_value);
        description = (TextView) view.findViewById(R.id.description);
        location = (TextView) view.findViewById(R.id.location);


        // Customers see neither the labels nor the values of the three custom fields, but the
        // callbacks still set their text and store them in otherDetails, so the edit screen
        // receives them either way.
        if (userRole == UserRole.CUSTOMER) {
            customField1Label.setVisibility(View.GONE);
            customField2Label.setVisibility(View.GONE);
            customField3Label.setVisibility(View.GONE);
            customField1Value.setVisibility(View.GONE);
            customField2Value.setVisibility(View.GONE);
            customField3Value.setVisibility(View.GONE);
        }


    }

    @Override
    public void showProgress () {
        Dialog.showProgressDialog(activity, "");
    }

    @Override
    public void hideProgress () {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void setTitle (String title) {
        lastUpdate.setText(title);
    }

    @Override
    public void setSubtitle (String subtitle) {
        modelName.setText(subtitle);
    }

    @Override
    public void setDate (String date) {
        printSpeed.setText(date);
    }

    @Override
    public void setSize (String size) {
        equipId.setText(size);
    }

    @Override
    public void setOwner (String owner) {
        macAddress.setText(owner);
    }

    @Override
    public void setPath (String path) {
        ipAddress.setText(path);
    }

    @Override
    public void setType (String type) {
        hostName.setText(type);
    }

    @Override
    public void setStatus (String status) {
        subnetMask.setText(status);
    }

    @Override
    public void setCount (String count) {
        defaultGateway.setText(count);
    }

    @Override
    public void setCreator (String creator) {
        registrationType.setText(creator);
    }

    @Override
    public void setModified (String modified) {
        registrationComponentId.setText(modified);
    }

    @Override
    public void setAccess (String access) {
        managementStatus.setText(access);
    }

    @Override
    public void setTag (String tag) {
        registrationDate.setText(tag);
    }

    /**
     * Label and value callbacks pair up per custom field: setNote/setSource for field 1,
     * setTarget/setResult for field 2, setError/setDetail for field 3; each stores under its label
     * or field key so the map mirrors what is displayed.
     */
    @Override
    public void setNote (String keyNote1) {
        customField1Label.setText(keyNote1);
        otherDetails.put(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD1_LABEL.getKey(), keyNote1);
    }

    @Override
    public void setSource (String keySource) {
        customField1Value.setText(keySource);
        otherDetails.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_1.getKey(), keySource);
    }

    @Override
    public void setTarget (String keyTarget) {
        customField2Label.setText(keyTarget);
        otherDetails.put(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD2_LABEL.getKey(), keyTarget);
    }

    @Override
    public void setResult (String keyResult) {
        customField2Value.setText(keyResult);
        otherDetails.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_2.getKey(), keyResult);
    }

    @Override
    public void setError (String keyError) {
        customField3Label.setText(keyError);
        otherDetails.put(CustomerDeviceFieldLabel.CUSTOMER_DEVICE_FIELD3_LABEL.getKey(), keyError);
    }

    @Override
    public void setDetail (String keyDetail) {
        customField3Value.setText(keyDetail);
        otherDetails.put(CustomerDeviceField.CUSTOMER_DEVICE_FIELD_3.getKey(), keyDetail);
    }

    @Override
    public void setSummary (String summary) {
        description.setText(summary);
        otherDetails.put(CustomerDeviceField.DESCRIPTION.getKey(), summary);
    }

    @Override
    public void setExtra (String extra) {
        location.setText(extra);
        otherDetails.put(CustomerDeviceField.LOCATION.getKey(), extra);
    }

    @Override
    public void setFooter (String footer) {
        // Skips the snackbar when the fragment's user-visible hint is false; the OK action's
        // listener runs no code of its own.
        if (this.getUserVisibleHint()) {
            // -2: snackbar stays until dismissed
            SnackBar.createSnackBar(activity, footer, getString(R.string.OK_BUTTON), new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                }
            }, android.support.v4.content.ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
        }
    }

    @Override
    public void onFabClick () {
        Intent intent = new Intent(getActivity(), EditDeviceOtherDetailsActivity.class);
        // The map goes across as one serialized string under KEY_OTHER_DETAILS_CONTENT; if the
        // button is pressed before loading finishes, it carries whatever buildKeyMap put in place.
        intent.putExtra("KEY_OTHER_DETAILS_CONTENT", GroupPrefs.getInstance().serializeMap(otherDetails));
        intent.putExtra("KEY_ID", deviceId);
        // Request code 1 ties the edit screen's result to the check in onActivityResult.
        startActivityForResult(intent, 1);
    }
}
