/*
 * Shows the about page: after the permission check in onCreate it inflates the layout, appends the
 * running app version to the name label and sets up the toolbar, or closes at once when
 * permissions are missing. Both the toolbar home button and the back key simply finish the screen.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.device.DeviceInfo;

/**
 *
 * Displays information about our application
 *
 */

public class AboutScreen extends PermissionActivity {

	private ToolbarHelper toolbarHelper;
    public void setupActionBar() {
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initViews() {
        // Called before setupActionBar in onCreate, so the layout is in place before the toolbar
        // is configured.
        setContentView(R.layout.layout_about_screen);

        TextView appName = findViewById(R.id.aboutApplicationName);
        // Appends to the text already in the layout; a label of "App" with version "2.0" becomes
        // "App 2.0".
        appName.setText(appName.getText() + " " + DeviceInfo.getAppVersion(this));

        setTitle(R.string.MENU_ABOUT);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPermissionHelper(this);

        if (hasRequiredPermissions()) {
            initViews();
            setupActionBar();
        } else {
            finish();
        }
	}

	public void displayPrivacyPolicy(View view) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ABOUT_PRIVACY_POLICY_LINK)));
		// Passing this app's package name lets the browser reuse one window for links opened from
		// this app.
		i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		startActivity(i);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
