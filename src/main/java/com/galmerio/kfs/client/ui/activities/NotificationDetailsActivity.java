/*
 * Shows one notification's details, but only when the permission check passes; otherwise no view
 * is looked up and nothing loads. setupViews binds the text and icon views, reads an id and a name
 * from the launching intent and passes them to a NotificationDetailPresenter. The presenter
 * answers through the IconDetailView callbacks, which fill fields, show a message or show and hide
 * a progress dialog. The view fields are set only in setupViews, so every callback needs it to
 * have run first.
 */
package com.galmerio.kfs.client.ui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.NotificationDetailPresenter;
import com.galmerio.kfs.client.view.IconDetailView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

public class NotificationDetailsActivity extends PermissionActivity implements IconDetailView {

    private TextView nameView;
    private TextView secondaryNameView;
    private TextView deviceView;
    private TextView recipientView;
    private TextView nameValueView;
    private TextView timestampView;
    private TextView messageView;
    private ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_notification_details);
        if (hasRequiredPermissions()) {
            setupToolbar();
            setupViews();
        }
    }

    public void setupToolbar() {
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.HEADER_LABEL_NOTIFICATION_DETAILS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and every item, home included, still goes to the superclass
        // handler afterwards.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupViews() {
        nameView = (TextView) findViewById(R.id.tv_notification_name);
        secondaryNameView = (TextView) findViewById(R.id.tv_secondary_name);
        deviceView = (TextView) findViewById(R.id.tv_device_value);
        recipientView = (TextView) findViewById(R.id.tv_recipient_value);
        nameValueView = (TextView) findViewById(R.id.tv_name_value);
        timestampView = (TextView) findViewById(R.id.tv_timestamp_value);
        messageView = (TextView) findViewById(R.id.tv_message_value);
        iconView = (ImageView) findViewById(R.id.iv_notification_icon);

        // Either extra may be null if the sender left it out; the presenter gets both as they are.
        if (getIntent() != null) {
            String id = getIntent().getStringExtra("KEY_ID");
            String name = getIntent().getStringExtra("KEY_NAME");
            // No field keeps the presenter, so the activity cannot call it again later.
            new NotificationDetailPresenter(this, this, id, name).loadNotificationDetail();
        }
    }

    @Override
    public void showIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        // The icon only becomes visible once a drawable arrives, so without one it keeps whatever
        // visibility the layout gives it.
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setName(String name) {
        nameView.setText(name);
    }

    @Override
    public void setPath(String path) {
        secondaryNameView.setText(path);
    }

    /**
     * Each callback fills the field in layout order, not by its name: size goes to device, date to
     * recipient, owner to name value, type to timestamp and tag to message.
     */
    @Override
    public void setSize(String size) {
        deviceView.setText(size);
    }

    @Override
    public void setDate(String date) {
        recipientView.setText(date);
    }

    @Override
    public void setOwner(String owner) {
        nameValueView.setText(owner);
    }

    @Override
    public void setType(String type) {
        timestampView.setText(type);
    }

    @Override
    public void setTag(String tag) {
        messageView.setText(tag);
    }

    /**
     * The note fills no field; it goes to a snackbar with an OK action whose listener does
     * nothing.
     */
    @Override
    public void setNote(String note) {
        // -2 keeps the snackbar visible until it is dismissed
        SnackBar.createSnackBar(this, note, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, ContextCompat.getColor(this, R.color.app_accent_color),
                -2).show();
    }

    @Override
    public void clear() {
        // No field is emptied here; it opens a progress dialog with an empty message, which
        // hideProgress later dismisses.
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideProgress() {
        Dialog.dismissProgressDialog();
    }
}
