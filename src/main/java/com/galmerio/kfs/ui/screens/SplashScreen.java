/*
 * Runs startup on a background StartupThread in three steps, authentication, agent registration
 * and sync, moving the progress bar from 20 through 80. After authentication it asks for a newer
 * app package and starts its download. Each step sends a request with this
 * activity as the network listener and then polls once a second until netConnectionEvent sets that
 * step's flag. netConnectionEvent also records statusCode, which the thread reads to decide
 * whether to go on. progressCompleted closes the screen, and an error dialog closes it when
 * dismissed. If the activity pauses before then, it marks first boot and finishes.
 */
package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.DeviceInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.AppPreferences;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Vector;

public class SplashScreen extends BaseScreen implements NetworkEventListener {

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Lock for the 708 branch of netConnectionEvent, which waits on it until another thread calls
	 * notify on this same object. A new object is created at the start of each startup run.
	 */
	public static Object userInput;

	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Last status seen by netConnectionEvent, sometimes overwritten there (708 becomes 200; the
	 * 112 result becomes 200 or 405). The offline path sets it to 0 so that no error dialog is
	 * shown.
	 */
	private int statusCode;
	private volatile boolean eventHandled;
	private volatile boolean listReceived;
	private volatile boolean loginReceived;
	private volatile boolean agentUpdated;
	private volatile boolean dataSynced;
	private ClientInfo selectedItem;
	/**
	 * Set only in progressCompleted; onPause uses it to tell a finished startup from an
	 * interrupted one.
	 */
	private boolean progressDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setPermissionManager(this);
		setContentView(R.layout.layout_splash_screen);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressText = (TextView)findViewById(R.id.tv_progressText);

		// Startup begins only when permissions are granted; otherwise the thread is never started.
		if(allRequiredPermissionsGranted())
			new StartupThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(allRequiredPermissionsGranted()) {
			// AppState.appContext is what the offline session check and the error dialog use.
			AppState.appContext = this;
			AppState.firstRun = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (MainScreenController.passwordExpiringDialog != null && MainScreenController.passwordExpiringDialog.isShowing()) {
			MainScreenController.passwordExpiringDialog.dismiss();
			MainScreenController.passwordExpiringDialog = null;
		}
		// Pausing before startup completes sets the first-boot preference and closes the splash.
		if (!progressDone) {
			AppPreferences.setFirstBoot(this, true);
			finish();
			finishActivity(0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * The flags are reset first so that every polling loop waits for a new event. The update check
	 * and registration run only after a 200 from authentication, and sync only after a further 200.
	 * progressCompleted follows registration whatever its status. A status of 0 (offline) shows
	 * nothing, because refreshDeviceStatus has already dealt with it.
	 */
	class StartupThread extends Thread{
		@Override
		public void run() {
			eventHandled = false;
			listReceived = false;
			loginReceived = false;
			agentUpdated = false;
			dataSynced = false;
			userInput = new Object();
			refreshDeviceStatus();
			if(statusCode == 200) {
				checkAppUpdate();
				registerAgent();
				if(statusCode == 200)
					startSync();
				progressCompleted();
			}else if(statusCode != 0 && !AppState.downloadInProgress) {
				showErrorDialog();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// dont back out of the splash screen
	}

	/**
	 * Called from the startup thread, from the offline session path and from the error dialog's OK
	 * button.
	 */
	protected void progressCompleted(){
		progressDone = true;
		finish();
		finishActivity(RESULT_OK);
	}

	@Override
	public void netConnectionEvent(NetworkEvent event) {
		// Stored before any branch so the startup thread sees the raw status even for request ids
		// not handled below.
		statusCode = event.getStatusCode();
		switch ( event.getRequestId() ) {
			// Request 101 is the one refreshDeviceStatus waits for, since only this branch sets
			// eventHandled. On 200 the message becomes both deviceId and the stored access token.
			case 101:
				switch ( event.getStatusCode() ) {
					case HttpURLConnection.HTTP_OK:
						AppState.deviceId = event.getMessage();
						AppPreferences.setAccessToken(getApplicationContext(),event.getMessage());
						break;
					case 708:
						AppState.deviceId = event.getMessage();
						// When sync is disabled, popup event 42 is raised and this thread blocks
						// on userInput. In either case statusCode is then forced to 200 so that
						// registration goes ahead.
						if ( !AppState.syncEnabled ) {
							AppState.setDialogListener( (TaskResultListener) MainScreenController.refreshDeviceStatus() );
							notifyPopupEvent( new TaskEvent( 42, event.getMessage() ) );
							// wait for the main screen to display the popup and take user input
							synchronized ( SplashScreen.userInput ) {
								try {
									SplashScreen.userInput.wait();
								} catch (InterruptedException e ) {
									e.printStackTrace();
								}
							}
						}

						// continue with menu
						statusCode = HttpURLConnection.HTTP_OK;
						break;
					// Marks the stored agent inactive, deletes the token and raises popup 43 with
					// the bad-password text. The return skips eventHandled = true, so
					// refreshDeviceStatus keeps polling.
					case 704:
						AgentDatabase agentDatabase = AgentDatabase.getInstance( SplashScreen.this );
						DeviceInfo deviceInfo = agentDatabase.load();

						if ( deviceInfo != null ) {
							deviceInfo.setActive(false);
						}

						agentDatabase.save( deviceInfo );
						SessionHelper.deleteStoredToken();

						AppState.setDialogListener( (TaskResultListener) MainScreenController.refreshDeviceStatus() );
						notifyPopupEvent( new TaskEvent( 43, getApplicationContext().getString( R.string.USER_LOGIN_BAD_PASSWORD ) ) );
						return;

					default:
						agentDatabase = AgentDatabase.getInstance( SplashScreen.this );
						deviceInfo = agentDatabase.load();

						if ( deviceInfo != null ) {
							deviceInfo.setActive(false);
						}

						agentDatabase.save( deviceInfo );
						SessionHelper.deleteStoredToken();

						break;
				}
				eventHandled = true;
				break;
			// The display names of all entries go to DeviceUtil.getLatestVersion. If it returns a
			// name different from the app version, the status becomes 200 and selectedItem is the
			// first entry with that name; a match or an empty list gives 405. For example, entries
			// {"1.0", "1.1"}, app "1.0" and a result of "1.1" select the "1.1" entry.
			case 112:
				listReceived = true;
				if(statusCode == HttpURLConnection.HTTP_OK) {
					@SuppressWarnings("unchecked")
					Vector<ClientInfo> clientInfo = (Vector<ClientInfo>) event.getData();
					Vector<String> versionList = new Vector<String>();
					for ( int i = 0; i < clientInfo.size(); i++ )
						versionList.add( clientInfo.elementAt( i ).getDisplayName() );
					String appVersion = com.galmerio.kfs.device.DeviceInfo.getAppVersion(this);
					String latestVersion = versionList.isEmpty() ? appVersion : com.galmerio.kfs.device.DeviceInfo.getLatestVersion( versionList );

					if(!appVersion.equals(latestVersion)) {
						statusCode = HttpURLConnection.HTTP_OK;
						for ( int i = 0; i < clientInfo.size(); i++ ) {
							ClientInfo item = clientInfo.elementAt( i );
							if ( item.getDisplayName().equals( latestVersion ) ) {
								selectedItem = item;
								break;
							}
						}
					}
					else
						statusCode = HttpURLConnection.HTTP_BAD_METHOD;
				}
				break;
			// This event ends the polling loop in registerAgent.
			case 103:
				progressBar.setProgress(60);
				agentUpdated = true;
				break;
			// On 200 the event message is forwarded as the token for the package list request.
			case 116:
				loginReceived = true;
				if(statusCode == HttpURLConnection.HTTP_OK)
					sendRequest(event.getMessage());
				break;
			// This event ends the polling loop in startSync.
			case 110:
				progressBar.setProgress(80);
				dataSynced = true;
				break;
		}
	}

	/**
	 * Offline, the stored session is checked instead, and statusCode 0 keeps StartupThread from
	 * showing an error. Online, a single Encryption built from the stored key decrypts both the
	 * connection data and the user for authenticatePassword, and the thread then waits for request
	 * 101.
	 */
	private void refreshDeviceStatus() {
		progressBar.setProgress(20);
		showStatus(R.string.SPLASH_AUTHENTICATING_USER);
		if(!SessionHelper.isNetworkAvailable()) {
			boolean sessionValidated = SessionHelper.ensureSession(AppState.appContext,this);
			statusCode = 0;
			if(sessionValidated)
				progressCompleted();
		}
		else {
			HttpInternalService.setNetConnectionListener(this);
			Encryption encryption = new Encryption(KeyDatabase.getInstance(this).getKey());
			ConnectionDataDatabase connectionDataDatabase = ConnectionDataDatabase.getInstance(this,encryption);
			UserStore userStore = UserStore.getInstance(this,encryption);
			HttpService.authenticatePassword(connectionDataDatabase.load(), userStore.getUser(), this, 0);
			// block the startup thread until the authentication response arrives
			while(!eventHandled) {
				try {
					Thread.sleep(1000);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Event 116 hands the access token from authentication to sendRequest; the thread then waits
	 * for the package list (112). A newer package is downloaded by DownloadService into the mobile
	 * download folder, where DownloadManagerScreen looks for it.
	 */
	private void checkAppUpdate() {
		HttpInternalService.setNetConnectionListener(this);
		netConnectionEvent(new NetworkEvent(116, HttpURLConnection.HTTP_OK, AppState.deviceId, null));
		while(!listReceived) {
			try {
				Thread.sleep(1000);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(selectedItem != null) {
			String folder = AppPreferences.getMobDownloadFolder(this);
			new File(folder).mkdirs();
			ArrayList<String> url = new ArrayList<String>();
			ArrayList<String> size = new ArrayList<String>();
			url.add(selectedItem.getUrl());
			size.add(selectedItem.getRevision());
			Intent intent = new Intent(this, DownloadService.class);
			intent.putStringArrayListExtra(DownloadService.PACKAGES_URL, url);
			intent.putStringArrayListExtra(DownloadService.PACKAGES_FILESIZE, size);
			intent.putExtra(DownloadService.PACKAGE_TYPE, "501");
			intent.putExtra(DownloadService.FILE_PATH, folder);
			startService(intent);
			AppState.downloadInProgress = true;
		}
	}

	private void sendRequest( final String accessToken ) {
		HttpService.getPackageList(accessToken, 501, 601, com.galmerio.kfs.device.DeviceInfo.getAppVersion(this), "", this);
	}

	private void showStatus(final int message) {
		// Posted to the UI thread because this is called from StartupThread.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				progressText.setText(message);
			}
		} );
	}

	/**
	 * Picks the message from statusCode. Before the agent is updated, the codes 702 to 705 have
	 * their own login messages; afterwards only 400, 401, 403 and 500 do. Any other code falls
	 * back to the 701 string; for example, 703 after registration shows that fallback. Code 704
	 * also passes event 43 to AppState.dialogListener. The dialog's OK ends the splash.
	 */
	private void showErrorDialog() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				String errorString = "";
				TaskEvent taskEvent;
				if(!agentUpdated) {
					if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_400);
					else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_401);
					else if(statusCode == 702)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_403);
					else if ( statusCode == 703 )
						errorString = getApplicationContext().getString( R.string.USER_LOGIN_USER_LOCKED );
					else if ( statusCode == 704 )
					{
						errorString = getApplicationContext().getString( R.string.USER_LOGIN_BAD_PASSWORD );
						taskEvent = new TaskEvent( 43, errorString );
						AppState.dialogListener.onTaskResult( taskEvent );
					}
					else if ( statusCode == 705 )
						errorString = getApplicationContext().getString( R.string.USER_LOGIN_BAD_TOKEN );
					else if(statusCode == HttpURLConnection.HTTP_FORBIDDEN)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_403);
					else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_500);
					else
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_701);
				}
				else {
					if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_400);
					else if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_401);
					else if(statusCode == HttpURLConnection.HTTP_FORBIDDEN)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_403);
					else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_500);
					else
						errorString = getApplicationContext().getString(R.string.HTTP_STATUS_CODE_701);
				}

				Dialog.promptMe(AppState.appContext, errorString, R.string.STATUS_OK_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						progressCompleted();
					}
				});
			}
		} );
	}

	/**
	 * The listener is set again before the request so that the 103 reply reaches this activity.
	 * deviceId comes from the 101 handler.
	 */
	private void registerAgent() {
		progressBar.setProgress(40);
		showStatus(R.string.SPLASH_UPDATE_AGENT);
		HttpInternalService.setNetConnectionListener(this);
		SessionHelper.registerAgent(AppState.deviceId, this);
		while(!agentUpdated) {
			try {
				Thread.sleep(1000);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks until event 110 sets dataSynced.
	 */
	private void startSync(){
		HttpInternalService.setNetConnectionListener(this);
		HttpInternalService.syncDeviceRegistrationStatus(getApplicationContext());
		while(!dataSynced) {
			try {
				Thread.sleep(1000);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
