/*
 * Shows the details of one group, whose ID arrives in the KEY_GROUP_ID intent extra. onCreate
 * installs the layout through the permission helper and does nothing more unless the permissions
 * are granted. Otherwise it sets up the toolbar, binds every view, and then asks a
 * GroupDetailsPresenter to load the group. The presenter pushes results back through the RangeView
 * callbacks, and each callback writes text, counts or the tinted icon into views bound earlier.
 * The counts go into shared-layout rows through four small helpers. The only other action is
 * viewPermissions, which opens the permission list for the group's child IDs.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.GroupDetailsPresenter;
import com.galmerio.kfs.client.view.RangeView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

public class GroupDetailsActivity extends PermissionActivity
        implements
        RangeView {

    /**
     * These are the targets of the presenter's callbacks. They stay null until bindViews runs, so
     * a callback that arrived earlier would fail.
     */
    private ImageView groupIcon;
    private TextView groupName;
    private TextView groupType;
    private TextView groupLabel;
    private TextView accessCode;
    private TextView groupDescription;
    private TextView customerName;
    private TextView customerId;
    private TextView emailAddress;
    private TextView phoneNumber;
    private TextView street1;
    private TextView street2;
    private TextView city;
    private TextView state;
    private TextView zipCode;
    private TextView country;
    private GroupDetailsPresenter presenter;
    /**
     * Device totals are written together by setTint, not through a row helper.
     */
    private TextView deviceExclusiveCount;
    private TextView deviceAccessibleCount;
    private TextView deviceMonitorCount;

    /**
     * These row containers share child IDs: tv_exclusive, tv_accessible, and either
     * tv_one_tier_below or tv_monitored. The helpers search inside one row at a time, so each
     * row's counters are found separately.
     */
    private View groupsRow;
    private View delegatedRow;
    private View managedRow;
    private View unmanagedRow;
    private View archivedRow;
    private View pendingRow;
    private View unregisteredRow;
    private ToolbarHelper toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the required permissions the rest of onCreate is skipped, leaving the views, the
        // toolbar and the presenter unset.
        initPermissionHelperWithLayout(this, R.layout.client_layout_group_details);

        if (hasRequiredPermissions()) {
            initToolbar();
            // Views are bound before the presenter exists, because loadGroup may call back into
            // the show and set methods, which write straight into these fields.
            bindViews();

            presenter = new GroupDetailsPresenter(this, this);
            Intent intent = getIntent();
            // The key must match the one the launching screen used. A missing extra gives null,
            // which is passed to loadGroup unchanged.
            String key = "KEY_GROUP_ID";
            String groupId = intent.getStringExtra(key);
            presenter.loadGroup(groupId);
        }
    }

    public void initToolbar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();

        // The support action bar is used with no null check, so this relies on the activity having
        // one after setupToolbar.
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.HEADER_LABEL_GROUP_DETAILS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuActionItem = android.R.id.home;
        // Only the up arrow is handled here. It goes through onBackPressed, so it ends the screen
        // the same way as the back key.
        if (item.getItemId() == menuActionItem) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call findViewById() on each ui component and save a reference to it in a
     * corresponding property
     */
    public void bindViews() {
        groupIcon = (ImageView) findViewById(R.id.iv_group_icon);
        groupName = (TextView) findViewById(R.id.tv_group_name);
        groupLabel = (TextView) findViewById(R.id.tv_group_label);
        groupType = (TextView) findViewById(R.id.tv_group_type);
        accessCode = (TextView) findViewById(R.id.tv_access_code_value);
        groupDescription = (TextView) findViewById(R.id.tv_group_description_value);
        customerName = (TextView) findViewById(R.id.tv_customer_name_value);
        customerId = (TextView) findViewById(R.id.tv_customer_id_value);
        emailAddress = (TextView) findViewById(R.id.tv_email_add_value);
        phoneNumber = (TextView) findViewById(R.id.tv_phone_number_value);
        street1 = (TextView) findViewById(R.id.tv_street_1_value);
        street2 = (TextView) findViewById(R.id.tv_street_2_value);
        city = (TextView) findViewById(R.id.tv_city_value);
        state = (TextView) findViewById(R.id.tv_state_value);
        zipCode = (TextView) findViewById(R.id.tv_zip_value);
        country = (TextView) findViewById(R.id.tv_country_value);

        deviceExclusiveCount = (TextView) findViewById(R.id.tv_device_exclusive);
        deviceAccessibleCount = (TextView) findViewById(R.id.tv_device_accessible);
        deviceMonitorCount = (TextView) findViewById(R.id.tv_device_monitor);

        groupsRow = findViewById(R.id.groups_row_value);
        delegatedRow = findViewById(R.id.groups_delegated_row_value);
        managedRow = findViewById(R.id.groups_managed_row);
        unmanagedRow = findViewById(R.id.groups_unmanaged_row);
        archivedRow = findViewById(R.id.groups_archived_row);
        pendingRow = findViewById(R.id.groups_pending_row);
        unregisteredRow = findViewById(R.id.groups_unregistered_row);

    }

    /**
     * This has the View-parameter signature of a layout click handler. The child IDs come from the
     * presenter, which exists only if permissions were granted in onCreate.
     */
    public void viewPermissions(View view) {
        int[] childGroupIds = presenter.getChildIds();
        Intent intent = new Intent(this, ViewUserPermissionActivity.class);
        String key = "KEY_LIST_PERMISSION_GRANTED";
        intent.putExtra(key, childGroupIds);
        startActivity(intent);
    }

    @Override
    public void clear() {
        // Shows the shared progress dialog with an empty message; hideProgress dismisses it.
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showName(final String message) {
        // The message stays in a snackbar whose OK action has a listener with an empty body.
        SnackBar.createSnackBar(this, message, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                }, ContextCompat.getColor(this, R.color.app_accent_color), -2).show();
    }

    @Override
    public void setRange(int icon, int color) {
        // Both arguments are resource IDs. SRC_IN keeps the icon's shape (its alpha) but paints
        // every visible pixel in the resolved color. The icon is made visible once it has an
        // image.
        groupIcon.setImageResource(icon);
        groupIcon.setVisibility(View.VISIBLE);
        groupIcon.setColorFilter(
                ContextCompat.getColor(this, color),
                PorterDuff.Mode.SRC_IN
        );
    }

    @Override
    public void showPath(String groupNameValue) {
        // Each single-value callback from here to showHeader writes its argument into the one text
        // view named by its parameter, not by the method name. This one sets the group name, and
        // showHeader sets the country.
        groupName.setText(groupNameValue);
    }

    @Override
    public void showSize(String groupLabelValue) {
        groupLabel.setText(groupLabelValue);
    }

    @Override
    public void showDate(String groupTypeValue) {
        groupType.setText(groupTypeValue);

    }

    @Override
    public void showOwner(String accessCodeValue) {
        accessCode.setText(accessCodeValue);
    }

    @Override
    public void showType(String groupDescriptionValue) {
        groupDescription.setText(groupDescriptionValue);

    }

    @Override
    public void showTag(String customerNameValue) {
        customerName.setText(customerNameValue);
    }

    @Override
    public void showNote(String customerIdValue) {
        customerId.setText(customerIdValue);
    }

    @Override
    public void showSource(String emailAddressValue) {
        emailAddress.setText(emailAddressValue);
    }

    @Override
    public void showTarget(String phoneNumberValue) {
        phoneNumber.setText(phoneNumberValue);
    }

    @Override
    public void showResult(String street1Value) {
        street1.setText(street1Value);
    }

    @Override
    public void showDetail(String street2Value) {
        street2.setText(street2Value);
    }

    @Override
    public void showSummary(String cityValue) {
        city.setText(cityValue);
    }

    @Override
    public void showExtra(String stateValue) {
        state.setText(stateValue);
    }

    @Override
    public void showFooter(String zipCodeValue) {
        zipCode.setText(zipCodeValue);
    }

    @Override
    public void showHeader(String countryValue) {
        country.setText(countryValue);
    }

    @Override
    public void setRangeStep(int exclusive, int accessible, int oneTierBelow) {
        // Fills the groups row. This row and the delegated row show a one-tier-below count where
        // the device-state rows show a monitored count.
        setExclusiveCount(groupsRow, exclusive);
        setAccessibleCount(groupsRow, accessible);
        setOneTierBelowCount(groupsRow, oneTierBelow);
    }

    @Override
    public void setColor(int exclusive, int accessible, int oneTierBelow) {
        // The delegated row's exclusive column always shows a dash. The exclusive argument is not
        // displayed; only the accessible and one-tier-below counts are.
        String exclusiveValue = "-";
        TextView exclusiveView = (TextView) delegatedRow.findViewById(R.id.tv_exclusive);
        exclusiveView.setText(String.valueOf(exclusiveValue));
        setAccessibleCount(delegatedRow, accessible);
        setOneTierBelowCount(delegatedRow, oneTierBelow);
    }

    @Override
    public void setTint(int exclusive, int accessible, int monitored) {
        // Device totals go to their own views rather than a row. For example, setTint(3, 5, 0)
        // shows "3", "5" and "0".
        deviceExclusiveCount.setText(String.valueOf(exclusive));
        deviceAccessibleCount.setText(String.valueOf(accessible));
        deviceMonitorCount.setText(String.valueOf(monitored));
    }

    @Override
    public void setOffset(int exclusive, int accessible, int monitored) {
        // The five device-state rows (managed, unmanaged, archived, pending and unregistered) each
        // get exclusive, accessible and monitored counts through the same three helpers. Only the
        // target row differs between these methods.
        setExclusiveCount(managedRow, exclusive);
        setAccessibleCount(managedRow, accessible);
        setMonitoredCount(managedRow, monitored);
    }

    @Override
    public void setPadding(int exclusive, int accessible, int monitored) {
        setExclusiveCount(unmanagedRow, exclusive);
        setAccessibleCount(unmanagedRow, accessible);
        setMonitoredCount(unmanagedRow, monitored);
    }

    @Override
    public void setMargin(int exclusive, int accessible, int monitored) {
        setExclusiveCount(archivedRow, exclusive);
        setAccessibleCount(archivedRow, accessible);
        setMonitoredCount(archivedRow, monitored);
    }

    @Override
    public void setBounds(int exclusive, int accessible, int monitored) {
        setExclusiveCount(pendingRow, exclusive);
        setAccessibleCount(pendingRow, accessible);
        setMonitoredCount(pendingRow, monitored);

    }

    @Override
    public void setCenter(int exclusive, int accessible, int monitored) {
        setExclusiveCount(unregisteredRow, exclusive);
        setAccessibleCount(unregisteredRow, accessible);
        setMonitoredCount(unregisteredRow, monitored);
    }

    private void setExclusiveCount(View rowView, int count) {
        // Looks the counter up inside the given row, not the whole layout, so the same ID resolves
        // separately per row. The row must contain tv_exclusive, or setText fails on null.
        TextView exclusiveView = (TextView) rowView.findViewById(R.id.tv_exclusive);
        exclusiveView.setText(String.valueOf(count));
    }

    private void setAccessibleCount(View rowView, int count) {
        // Same lookup pattern, for the accessible counter. The int is shown in decimal through
        // String.valueOf, so 12 becomes "12".
        TextView exclusiveView = (TextView) rowView.findViewById(R.id.tv_accessible);
        exclusiveView.setText(String.valueOf(count));
    }

    private void setOneTierBelowCount(View rowView, int count) {
        // Only the groups row and the delegated row use this counter.
        TextView exclusiveView = (TextView) rowView.findViewById(R.id.tv_one_tier_below);
        exclusiveView.setText(String.valueOf(count));
    }

    private void setMonitoredCount(View rowView, int count) {
        // Only the five device-state rows use this counter.
        TextView exclusiveView = (TextView) rowView.findViewById(R.id.tv_monitored);
        exclusiveView.setText(String.valueOf(count));
    }

    @Override
    public void onBackPressed() {
        // This is also reached from the toolbar up arrow through onOptionsItemSelected.
        super.onBackPressed();
        finish();
    }
}
