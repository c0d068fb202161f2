/*
 * Shows the about screen: the app name label gets the app version appended, the toolbar is set up,
 * and the privacy policy link opens in a browser. The screen closes at once when required
 * permissions are missing or AppState.appContext is null. Both the toolbar home button and back
 * close it.
 */
package com.galmerio.kfs.ui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.device.DeviceInfo;

public class AboutScreen extends BaseScreen {

    private ToolbarHelper aboutHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before allRequiredPermissionsGranted, which dereferences the permission manager
        // this call creates.
        setPermissionManager(this);

        // When either condition fails, the layout is never inflated and the screen just closes.
        if (allRequiredPermissionsGranted() && AppState.appContext != null) {
            setContentView(R.layout.layout_about_screen);
            TextView appName = (TextView) findViewById(R.id.aboutApplicationName);
            // Keeps the label text from the layout and appends a space and the version string.
            appName.setText(appName.getText() + " " + DeviceInfo.getAppVersion(this));
            setTitle(R.string.MENU_ABOUT);
            aboutHelper = new ToolbarHelper(this);
            aboutHelper.setupToolbar();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            finish();
        }
    }

    /**
     * Opens the URL from the privacy policy string resource with ACTION_VIEW. EXTRA_APPLICATION_ID
     * tags the request with this package so the browser can reuse its window for this app.
     */
    public void displayPrivacyPolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ABOUT_PRIVACY_POLICY_LINK)));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen rather than navigating to a parent.
            case android.R.id.home:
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
