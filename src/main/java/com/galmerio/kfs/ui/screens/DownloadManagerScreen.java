/*
 * Shows the progress of downloads run by DownloadService, or in download mode waits without views
 * and then offers to install a newer APK found in the download folder. A DownloadTask polls the
 * service's static progress fields once a second on a background thread and hands each tick to the
 * UI thread, where the views are refreshed from those fields. When the fields read idle the task
 * ends, and onDownloadFinished either shows the finishing time or looks for an upgrade. The screen
 * owns the task and cancels it in onDestroy, while the downloads themselves are stopped only
 * through the cancel button's confirmation.
 */
package com.galmerio.kfs.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.database.ApkUpdateFinder;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.util.AppPreferences;

import java.io.File;

public class DownloadManagerScreen extends BaseScreen {
    
    // true: no progress views, the screen only waits for the download and then offers the app upgrade
    private static boolean downloadMode;
    private DownloadTask downloadTask;
    private TextView titleText;
    private TextView messageText;
    private TextView timeText;
    private ProgressBar progressBar;
    private ImageButton cancelButton;
    /**
     * The activity itself, used where anonymous listeners and the inner task need a Context.
     */
    private final Context context = this;
    private AlertDialog cancelDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and any setContentView, since window features must be
        // set before content is installed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        
        if ( allRequiredPermissionsGranted() ) {
	        // The field is static, so it is shared with the task; when the extra is missing the
	        // screen uses progress-view mode.
	        downloadMode = getIntent().getBooleanExtra("DOWNLOAD_TYPE", false);
	        if (!downloadMode) {
	            initViews();               
	        } else {
	            setContentView(R.layout.layout_empty_activity);
	        }
			// The task starts in both modes; without permissions nothing is set up and no task
			// runs.
			startDownloadTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Closes when the service has stopped and permissions are missing, or when
		// AppState.appContext is null; a running service keeps the screen open even without
		// permissions.
		if (!isDownloadServiceRunning() && !allRequiredPermissionsGranted() ) {
            finish();
        } else if (AppState.appContext == null) {
            finish();
        }
    };
    
    @Override
    protected void onDestroy() {
        if (downloadTask != null) {
            // cancel(true) interrupts the sleep in pollDownloadStatus; the loop then sees
            // isCancelled and ends, so polling stops with the screen.
            downloadTask.cancel(true);
        }
        super.onDestroy();
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    };

    private void initViews() {
        setContentView(R.layout.layout_download_manager);
        // Full width, with the height fitted to the content.
        getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        titleText = (TextView) findViewById( R.id.downloadTitle );
        messageText = (TextView) findViewById( R.id.downloadText );
        timeText = (TextView) findViewById( R.id.downloadTime );
        progressBar = (ProgressBar) findViewById( R.id.downloadProgress );
        cancelButton = (ImageButton) findViewById( R.id.downloadCancel );
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        // Shows the service's current state at once instead of waiting for the first one-second
        // tick.
        updateProgressUi();
    }

    private void startDownloadTask() {
        downloadTask = new DownloadTask();
        SessionHelper.executeTask(downloadTask, new Void[0]);
    }
    
    private void showCancelDialog() {
        // A second tap while the confirmation is showing does not open another one.
        if (cancelDialog == null || !cancelDialog.isShowing()) {
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    cancelDownload();
                }
            };
            cancelDialog = Dialog.questionMe(context, R.string.CANCEL_DOWNLOAD, R.string.STATUS_YES_BUTTON, R.string.STATUS_NO_BUTTON,  yesListener, null);
        }
    }
    
    private void cancelDownload() {
        // Stops the service's downloads; the polling task keeps running until onDestroy cancels
        // it.
        DownloadService.stopDownloads(context);
        finish();
    }
  
    /**
     * Reads the static fields that DownloadService keeps; the views exist only when initViews ran,
     * which callers check through downloadMode.
     */
    private void updateProgressUi() {
        titleText.setText(DownloadService.mTitle);
        messageText.setText(DownloadService.mText);
        progressBar.setMax(DownloadService.mMax);
        progressBar.setProgress(DownloadService.mProgress);
        progressBar.setIndeterminate(DownloadService.mIndeterminate);
    }
    
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
 
                
        @Override
        protected Void doInBackground(Void... params) {
            return pollDownloadStatus(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDownloadFinished(result);
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            // AsyncTask runs this on the UI thread, so views may be touched here.
            updateProgress(values);
            
        };

        /**
         * Publishes one tick per second until the task is cancelled or the fields read idle. If
         * they are already idle at the start, the loop ends at once with no tick.
         */
        protected Void pollDownloadStatus(Void... params) {
            while (!isCancelled() && !isDownloadFinished()) {
                publishProgress();
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void updateProgress(Void... values) {
            // Download mode has no views; each tick instead closes the screen once the service is
            // no longer running.
            if (! downloadMode) {
                updateProgressUi();
            } else if (!isDownloadServiceRunning()) {
                // In download mode the screen keeps waiting while the service runs, and closes
                // only if the service has stopped.
                finish();
            }
            super.onProgressUpdate(values);
        }
        
        protected void onDownloadFinished(Void result) {
                if (downloadMode) {
                    if (isDownloadFinished()) {
                        File downloadFolder =  new File(AppPreferences.getMobDownloadFolder(context));
                        // A null result means the folder holds no newer APK, so the screen just
                        // closes.
                        String newerApk = ApkUpdateFinder.getInstance(context).findNewerApk(downloadFolder);
                        
                        if (newerApk != null) {
                            showUpgradePrompt(newerApk);
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }                        
                } else {
                    updateProgressUi();
                    // The progress bar and cancel button give way to the time the download ended,
                    // for example 14:05.
                    if (isDownloadFinished()) {
                        progressBar.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(getCurrentTime());
                    }
                }               
                super.onPostExecute(result);
            }

            private void showUpgradePrompt(final String newerApk) {
                ((Activity) context).runOnUiThread( new Runnable()
                {
                    @Override
                    public void run() {
                        AlertDialog dialog = Dialog.questionMe(context, R.string.UPGRADE_APP_UPGRADE_CONFIRMATION, R.string.UPGRADE_APP_UPDATE, R.string.STATUS_CANCEL_BUTTON,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installUpdate(newerApk);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        // With back and outside touches ignored, the prompt closes only through
                        // Update or Cancel.
                        dialog.setCancelable( false );
                        dialog.setCanceledOnTouchOutside( false );
                        dialog.setOnKeyListener( new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                            {
                                // Consumes only the search key; every other key goes on to the
                                // dialog's own handling.
                                return  (keyCode == KeyEvent.KEYCODE_SEARCH) ? true : false;
                            }
                        });
                                            
                        dialog.show();
                    }
                } );
            }   
            
            private void installUpdate(String updateFileName) {
                // A connected device blocks installing; the user gets a message and the screen
                // stays open.
                if (ApkUpdateFinder.getInstance(context).hasConnectedDevice()) {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        public void run() {
                            AlertDialog customDialog = Dialog.promptMe(AppState.appContext,
                                    R.string.UPGRADE_APP_ERROR_ANOTHER_TASK_IN_PROGRESS, R.string.STATUS_OK_BUTTON, null);
                            customDialog.show();
                        }
                    });
                } else {
                    // Installing is handed to ApkUpdateFinder, and the screen closes right away.
                    ApkUpdateFinder.getInstance(context).installApk(updateFileName);
                    finish();
                }
            }
            
        private boolean isDownloadFinished() {
            return isIdle();
        }

        private boolean isIdle() {
            // Finished means all three fields are at rest: mMax 0, mProgress 0 and not
            // indeterminate. For example, mMax 100 with mProgress 40 keeps the task polling. The
            // same state before any download reports progress also counts as finished.
            return DownloadService.mMax == 0 && DownloadService.mProgress == 0 && !DownloadService.mIndeterminate;
        }
        
        private String getCurrentTime() {
            Time t = new Time();
            t.setToNow();
            // Hours on a 24-hour clock, then minutes.
            return t.format("%H:%M");
        };
    }
}
