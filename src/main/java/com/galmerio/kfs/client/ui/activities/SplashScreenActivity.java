/*
 * Splash screen that asks SplashPresenter for user details on every resume once permissions are
 * held, and reflects its progress in a progress bar and a text. The presenter gets this activity
 * as its ActionResultView. The widget-changing callbacks post their work with runOnUiThread, so
 * they can be invoked from a background thread. Leaving the splash always adds task-clearing flags
 * and finishes it. A shown message sends the user to login after resetting preferences.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.presenter.SplashPresenter;
import com.galmerio.kfs.client.view.ActionResultView;
import com.galmerio.kfs.ui.components.Dialog;

public class SplashScreenActivity extends PermissionActivity implements ActionResultView {
    /**
     * Created in initViews only when permissions are held.
     */
    private SplashPresenter presenter;
    //:Views
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.layout_splash_screen);
        if(hasRequiredPermissions()){
            initViews();
        }
    }

    public void initViews() {
        presenter = new SplashPresenter(this, getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.tv_progressText);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Guarded like onCreate because presenter exists only in that case. The request repeats on
        // every return to the screen.
        if(hasRequiredPermissions()) presenter.requestUserDetails();
    }

    @Override
    public void showResult(final int progress, final String message) {
        // View changes must happen on the main thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                progressText.setText(message);
            }
        });
    }

    @Override
    public void finishView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void startActivityIntent(Intent intent) {
        // The flags are added to the caller's intent before starting it. This screen is then
        // finished so back does not lead to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showText(String text) {
        // setCancelable(false) leaves the OK button as the only way out. It calls
        // PreferenceReset.reset and then restarts at LoginActivity through startActivityIntent.
        Dialog.promptMe(this, text, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                PreferenceReset.reset(getApplicationContext());
                startActivityIntent(new Intent(SplashScreenActivity.this, LoginActivity.class));
            }
        }).setCancelable(false);
    }
}
