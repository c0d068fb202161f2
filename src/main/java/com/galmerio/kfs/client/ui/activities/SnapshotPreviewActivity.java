/*
 * Shows a preview for the item whose id arrives in the intent extra KEY_ID. A
 * SnapshotPreviewPresenter is created with this activity as its ImagePreviewView and asked to load
 * that id. The view callbacks show either a bitmap or a path text, each hiding the other widget.
 * They also show and dismiss a progress dialog and display a name in a snackbar with an OK action.
 */
package com.galmerio.kfs.client.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.SnapshotPreviewPresenter;
import com.galmerio.kfs.client.view.ImagePreviewView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

public class SnapshotPreviewActivity extends PermissionActivity implements ImagePreviewView {

    private TextView previewText;
    private ImageView previewImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.client_layout_snapshot_preview);
        if(hasRequiredPermissions()){
            // Views and loading are skipped when permissions are missing, so no presenter is
            // created.
            initActionBar();
            initViews();
        }
    }

    public void initActionBar() {
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.MM_BUTTON_VIEW_FILE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The up button finishes the activity, and the superclass result is still returned.
        if (id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    public void initViews(){
        previewText = (TextView) findViewById(R.id.tv_preview_text);
        previewImage = (ImageView) findViewById(R.id.iv_preview_image);
        // Clears any bitmap before loading starts.
        previewImage.setImageBitmap(null);

        // The presenter is not kept in a field and receives the application context, not the
        // activity.
        new SnapshotPreviewPresenter(getApplicationContext(), this)
                .loadPreview(getIntent().getStringExtra("KEY_ID"));
    }

    @Override
    public void showImagePath(String path) {
        // The image is hidden so only the path text remains. Nothing in this activity makes it
        // visible again.
        previewImage.setVisibility(View.GONE);
        previewText.setText(path);
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        // The text is hidden, the counterpart of showImagePath. Only one of the two widgets ends
        // up visible.
        previewText.setVisibility(View.GONE);
        previewImage.setImageBitmap(bitmap);
    }

    @Override
    public void showLoading() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void hideLoading() {
        // Dismissal goes through the static Dialog helper; no dialog reference is held here.
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showImageName(String name) {
        // The OK action's click listener has an empty body.
        SnackBar.createSnackBar(this, name, getString(R.string.OK_BUTTON),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                },
                ContextCompat.getColor(this, R.color.app_accent_color), -2)
                .show();
    }
}
