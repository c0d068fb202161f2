/*
 * Central dispatcher for the app's login, device and report-upload flows, reached as one shared
 * instance through refreshDeviceStatus. Work starts in onTaskResult, which switches on a TaskEvent
 * code and either asks DeviceManager, HttpInternalService or SessionHelper to do something or
 * builds a dialog on the UI thread. Those services answer through deviceEvent and
 * netConnectionEvent. Their handlers turn status codes into new TaskEvents and pass them to
 * AppState.dialogListener or the current dialog, which can feed a new code back into onTaskResult.
 * Fields such as message, nextEventCode, resultEvent and the responseReceived/lastResultCode pair
 * carry state between a request and its callback. The static activity is reassigned from
 * AppState.appContext at the start of every onTaskResult, so the UI-thread helpers work only after
 * a task event has arrived.
 */
package com.galmerio.kfs.app.state;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.galmerio.kfs.R;
import com.galmerio.kfs.report.send.ReportQueue;
import com.galmerio.kfs.report.send.ReportSender;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.bluetooth.BluetoothSppConnection;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.DownloadService;
import com.galmerio.kfs.comm.network.HttpConnection;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.PopupBase;
import com.galmerio.kfs.ui.components.PopupWait;
import com.galmerio.kfs.ui.components.SavingMonitor;
import com.galmerio.kfs.ui.components.SendingMonitor;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.ChangeUserPasswordScreen;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.SplashScreen;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskObserver;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * Main Screen class of the application.
 * Handles task, network and device events.
 */
public class MainScreenController extends BaseScreen implements TaskObserver, TaskResultListener, DeviceEventListener, NetworkEventListener  {
	/**
	 * Overwritten from AppState.appContext on every onTaskResult call; initWaitPopup then casts it
	 * to Activity, so it must hold an Activity.
	 */
	private static Context appContext;
	/**
	 * Created lazily by refreshDeviceStatus and handed to HttpInternalService and AppState as a
	 * listener from the sending thread.
	 */
	private static MainScreenController instance;
	/**
	 * Built on the first task event; onDeviceSaveResult and onDeviceUpdateResult replace it with
	 * fresh instances. Every request first registers this controller as listener and the instance
	 * through DeviceManager.setInstance.
	 */
	private DeviceManager deviceManager = null;
	/**
	 * Set to each network event's message in netConnectionEvent before dispatch. Handlers either
	 * use it as is, for example as the device id on status 200, or replace it with localized text
	 * before forwarding it.
	 */
	private String message = "";
	/**
	 * Holds the last event that a network-response handler forwarded to AppState.dialogListener.
	 */
	private TaskEvent pendingEvent = null;
	/**
	 * Event code chosen by the network-response handlers; each handler assigns it before building
	 * the TaskEvent.
	 */
	private int nextEventCode = 22;
	/**
	 * Holds the last event built by a device-event handler.
	 */
	private TaskEvent resultEvent = null;
	/**
	 * Every UI-thread post except the ones in showRemoteServicesConfirm goes through this
	 * reference; initWaitPopup replaces it with the cast appContext.
	 */
	private static Activity activity = new Activity();
	/**
	 * Kept so that a second confirmation dismisses the first, leaving at most one of these dialogs
	 * open.
	 */
	private android.support.v7.app.AlertDialog remoteServicesDialog = null;
	/**
	 * For status 710, a server message equal to this text is replaced by the bad-password string;
	 * any other server text is shown as received.
	 */
	private String adminPrivilegesMessage = "Administrative privileges are required.";
	/**
	 * Public and static so code outside this instance can reach the dialog; assigned on the UI
	 * thread in case 42.
	 */
	public static android.support.v7.app.AlertDialog passwordExpiringDialog;
	/**
	 * Assigned on the UI thread in showPasswordExpired.
	 */
	public static android.support.v7.app.AlertDialog passwordExpiredDialog;
	/**
	 * Written by netConnectionEvent on the thread that delivers the response and polled by
	 * WaitForResponseThread; volatile makes the write visible to the poller. Cleared before each
	 * upload request.
	 */
	public volatile boolean responseReceived = false;
	/**
	 * Written just before the volatile responseReceived flag, so a sender that sees the flag and
	 * then joins the waiter also sees this code.
	 */
	private int lastResultCode;
	/**
	 * Created on the UI thread by initWaitPopup and set to null by dismissWaitPopup.
	 */
	private PopupWait waitPopup;
	/**
	 * Chosen in onRemoteServicesToggled and read later by the posted UI runnable, which is why it
	 * is a field and not a local.
	 */
	private int remoteServicesMessageId = 0;

	/**
	 * Returns the shared instance and creates it on the first call. sendQueuedReports uses it as
	 * the network listener so that responses reach a single controller.
	 */
	public static MainScreenController refreshDeviceStatus() {
		if (instance == null) {
			instance = new MainScreenController();
		} 
		return instance;
	}
	
	/**
	 * Entry point for task codes. It refreshes the context and wait popup, then runs one case.
	 * Several cases block the calling thread with sleeps, and callbacks reach this method again
	 * through AppState.dialogListener.
	 */
	@Override
	public void onTaskResult(TaskEvent event) {
		int eventCode = event.getCode();
		final String eventMessage = event.getMessage();
		Intent intent;		

		// Must run before initWaitPopup, which casts this value to Activity and stores it as the
		// UI-thread host.
		appContext = AppState.appContext;
		if (deviceManager == null) {
			deviceManager = new DeviceManager(appContext);
		}
		// A new wait popup is built for every event, unless a popup shown by an earlier event is
		// still showing; that one stays referenced by waitPopup.
		initWaitPopup();
		
		// A code with no case, such as the -1 that onDeviceDataResult sends when nothing is left
		// to upload, only dismisses the wait popup.
		switch (eventCode) {
		// The message is passed along, but authentication only starts when SessionHelper reports
		// network access.
		case 6:
			connectNetwork(eventMessage);
			break;
		
		// false makes requestSnapshot use AppState.lastItem; true makes it snapshot every record
		// in AppState.recordList.
		case 1: 
			requestSnapshot(false);
			break;
		
		case 2:
			requestSnapshot(true);
			break;
		
		// Boolean.parseBoolean gives true only for "true" in any letter case. Null or any other
		// text gives false, so the list is read without a refresh.
		case 5:
			updateDeviceList(Boolean.parseBoolean(eventMessage));
			break;
		
		case 0:
			intent = new Intent(AppState.appContext, DeviceDetailsScreen.class);
			AppState.appContext.startActivity(intent);		
			break;
			
		// The listener is registered before the request so that the server-info response reaches
		// netConnectionEvent.
		case 7:
			HttpInternalService.setNetConnectionListener(this);
			HttpService.getServerInfo(appContext, AppState.deviceId);
			break;
			
		// The OK handler compares exact classes, so it finishes the activity only when it is a
		// SplashScreen itself and not a subclass.
		case 8:
			AppState.cancelRequested = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, event.getMessage(), R.string.STATUS_OK_BUTTON, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (activity.getClass().equals(SplashScreen.class)) {
								activity.finish();
							}
						}
					});
				}
			});
			break;
			
		// Skipped entirely while AppState.firstRun is set, which logoutAndClose sets. Retry checks
		// Bluetooth, and Cancel sends code 25 to the current dialog.
		case 10:
			AppState.cancelRequested = false;
			if (!AppState.firstRun) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Dialog.questionMe(appContext, event.getMessage(), R.string.STATUS_RETRY_BUTTON, R.string.STATUS_CANCEL_BUTTON, new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// With no adapter, Retry does nothing. With Bluetooth enabled,
								// code 2 is sent, which case 2 maps to requestSnapshot(true). With
								// Bluetooth disabled, the system is asked to enable it.
								BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								// If the adapter is null, then Bluetooth is not supported
						        if (bluetoothAdapter != null) {
						            // Check if the Bluetooth adapter is enabled
						            if (bluetoothAdapter.isEnabled()) {
						                TaskEvent event = new TaskEvent(2, "");
										AppState.dialogListener.onTaskResult(event);
						            } else {
						                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						    	        // The request code 10005 comes back to the activity's
						    	        // onActivityResult with the user's choice.
						    	        activity.startActivityForResult(enableIntent, 10005);
						            }
						        }
							}
						}, new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									TaskEvent event = new TaskEvent(25, "");
									AppState.currentDialog.taskEvent(event);
								}
							}
						);
					}
				});
			}
			break;
			
		// The OK click forwards code 17 with the same failure text to the current dialog.
		case 17:
			AccessLogger.getInstance().logDevice("Failed to register device.", "DEBUG: ");
			AppState.cancelRequested = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, event.getMessage(), R.string.STATUS_OK_BUTTON, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AppState.currentDialog.taskEvent(new TaskEvent(17, event.getMessage()));
						}
					});
				}
			});
			
			break;
			
		// Forwards the success event unchanged to the current dialog.
		case 16:
			AccessLogger.getInstance().logDevice("Successfully registered the device.", "DEBUG: ");
			AppState.currentDialog.taskEvent(event);
			break;
			
		case 27:
			AccessLogger.getInstance().logServer("Registering device...", "INFO: ");
			registerDevice();
			break;	
			
		// Ignores the event message and always shows the fixed DEVICE_INACTIVE text.
		case 28:
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, R.string.DEVICE_INACTIVE, R.string.STATUS_OK_BUTTON, null);
				}
			});
			break;
			
		// Queues reports for the records just retrieved, then starts sending.
		case 9:
			AccessLogger.getInstance().logDevice("Adding report to Queue...", "DEBUG: ");
			// An empty or null message falls back to the last selected item's user name, so
			// AppState.lastItem must be set in that case.
			String name = eventMessage == null || eventMessage.isEmpty() ? AppState.lastItem.getUserName() : eventMessage;
			Vector<FileRecord> records = new Vector<FileRecord>();
			// The copy keeps the queued list intact when AppState.recordList is later cleared, as
			// onDeviceDataResult does before adding a new record.
			records.addAll(AppState.recordList);
			SessionHelper.queueReports(records, name, appContext);
            // Both branches call sendQueuedReports; a busy printer only delays the call by one
            // second on the calling thread, and the upload runs on its own thread.
            if (!SessionHelper.isPrinterBusy()) {
                sendQueuedReports();
            } else {
                    try {
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                    sendQueuedReports();
            }
			break;
			
		// Same send sequence as case 9, preceded by a supplies sync for the device instead of
		// queuing records.
		case 29:
			AccessLogger.getInstance().logDevice("Adding report to Queue...", "DEBUG: ");
			SessionHelper.syncDeviceSupplies(appContext);
            if (!SessionHelper.isPrinterBusy()) {
                sendQueuedReports();
            } else {
                    try {
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                    sendQueuedReports();
            }
			break;
			
		// The event message is passed through as the consumables data for the sync.
		case 30:
			AccessLogger.getInstance().logDevice("Adding report to Queue...", "DEBUG: ");
			String consumables = eventMessage;
			SessionHelper.syncSupplies(appContext, consumables);
			
			if (!SessionHelper.isPrinterBusy()) {
                sendQueuedReports();
            } else {
                    try {
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
                    sendQueuedReports();
            }
			break;
			
		// The OK click sends code 25 to the current dialog, the same code the Cancel button sends
		// in case 10.
		case 31:
			AccessLogger.getInstance().logDevice("Memory full.", "DEBUG: ");
			AppState.cancelRequested = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, event.getMessage(), R.string.STATUS_OK_BUTTON, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							TaskEvent event = new TaskEvent(25, "");
							AppState.currentDialog.taskEvent(event);
						}
					});
				}
			});
			break;
			
		// Shows the wait popup, then asks DeviceManager to set remote services on for
		// AppState.lastItem.
		case 36:
			showPopup(waitPopup);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					DeviceManager.setDeviceEventListener(MainScreenController.this);
					DeviceManager.setInstance(deviceManager);
					deviceManager.setRemoteServicesStatus(AppState.lastItem, true);
					try {
						// This 500 ms sleep runs on the UI thread after the request has been
						// issued.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			break;
			
		// Shown when onRegisterAgentResponse maps status 706. OK replaces the whole task with the
		// password-change screen.
		case 40:
			AppState.cancelRequested = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, event.getMessage(), R.string.STATUS_OK_BUTTON, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(appContext, ChangeUserPasswordScreen.class);
							// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
							// FLAG_ACTIVITY_NEW_TASK, and NEW_TASK is also required when starting
							// from a non-Activity context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							appContext.startActivity(intent);
							activity.finish();
						}
					});
				}
			});
			break;
						
		// Warns that the password will expire and offers Change or Skip. The dialog cannot be
		// cancelled by touch or the back key.
		case 42:
			AppState.cancelRequested = false;
			Encryption encryption = new Encryption(KeyDatabase.getInstance(appContext).getKey());
			// The user's start time must be a decimal string of epoch milliseconds, or
			// Long.parseLong throws NumberFormatException.
			long validityDate = Long.parseLong(UserStore.getInstance(appContext, encryption).getUser().getStartTime());
			Calendar cal = Calendar.getInstance();
		    cal.setTimeInMillis(validityDate);
		    // Uses the device's default time zone. For example, 86400000 formats as 02/01/1970 in
		    // UTC.
		    final String expiry = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
			activity.runOnUiThread(new Runnable() {
				public void run() {
					passwordExpiringDialog = Dialog.questionMe(appContext, appContext.getResources().getString(R.string.PASSWORD_EXPIRING, expiry),
							R.string.STATUS_CHANGE_BUTTON, R.string.STATUS_SKIP_BUTTON, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(appContext, ChangeUserPasswordScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							appContext.startActivity(intent);
							activity.finish();
						}
					}, new OnClickListener() {								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without sync, Skip dismisses the dialog and wakes one thread waiting
							// on SplashScreen.userInput. With sync, it starts the main drawer
							// screen in a new task and finishes this activity.
							if (!AppState.syncEnabled) {
								dialog.dismiss();
								// notify must be called while holding the monitor of
								// SplashScreen.userInput, or it throws
								// IllegalMonitorStateException.
								synchronized (SplashScreen.userInput) {
									SplashScreen.userInput.notify();
								}
							} else {
								Intent intent = new Intent(appContext, NavDrawerMainActivity.class);
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										appContext.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
								} else {
									AccessLogger.getInstance().logDevice("Cannot start activity: NavDrawerMainActivity", "ERROR: ");
								}
								activity.finish();
							}
						}
					});
					// Together with setCancelable(false), consuming KEYCODE_SEARCH leaves the two
					// buttons as the only ways out. Other keys return false and get default
					// handling.
					passwordExpiringDialog.setCancelable(false);
					passwordExpiringDialog.setCanceledOnTouchOutside(false);
					passwordExpiringDialog.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					});
					passwordExpiringDialog.show();
				}
			});
			break;
			
		// Tears down transfers, downloads and stored session data; see logoutAndClose.
		case 35:
			logoutAndClose();
			break;
			
		// Reached from status 704. An expired session deletes the stored credentials and shows the
		// expired dialog; otherwise the same text is re-sent as code 8, a plain OK prompt.
		case 43:
			if (SessionHelper.isSessionExpired(appContext)) {
				showPasswordExpired();
			} else {
				pendingEvent = new TaskEvent(8, eventMessage);
				AppState.dialogListener.onTaskResult(pendingEvent);
			}
			break;
			
		// Raised by onDeviceDataResult on status 1003.
		case 45:
			showRemoteServicesConfirm();
			break;
			
		// Clears the cancel flag and hands the ENABLED, DISABLED or error text from
		// onEnableStatusResponse to the current dialog.
		case 46:
			AppState.cancelRequested = false;
			AppState.currentDialog.taskEvent(event);
			break;
			
		default:
			dismissWaitPopup();
			break;
		}
	}

	/**
	 * Cleans up pending transfers and connections when logging out or closing the app.
	 */
	private void logoutAndClose() {
		// Setting firstRun makes any upload loop still running in sendQueuedReports reset each
		// user instead of starting ReportSender. It also suppresses the retry dialog of case 10.
		AppState.firstRun = true;

		// Sends a request-107 event with status 701 and null data to the current network listener.
		// If that listener is this controller, onReportUploadResult takes its default branch,
		// giving progressValue 906, and a null status event is posted.
		if (HttpInternalService.getNetConnectionListener() != null) {
			NetworkEvent netEvent = new NetworkEvent(
					107,
					701,
					"Logging Out or Closing App.", null);
			HttpInternalService.getNetConnectionListener().netConnectionEvent(netEvent);
		}
		
		// With no pending users, none of these steps run. Each pending user's reports are reset
		// with code 906 after the connection is dropped.
		for (String name : ReportSender.getPendingUsers()) { 
			if (HttpConnection.getInstance() != null) {
				HttpConnection.getInstance().disconnect();
			}
			if (AppState.transferService != null) {
				AppState.transferService = null;
			}
			ReportQueue.sendInProgress = false;
			SessionHelper.setDeviceCode(name, 906, appContext);
			ReportSender.resetUserReports(name);
		}
		
		// The device name is read before being cleared, so only a Bluetooth link to that device is
		// closed.
		String retrieving = SavingMonitor.getInstance().getRetrievingDev();
		SavingMonitor.getInstance().setRetrievingDev(null);
		if (BluetoothSppConnection.getInstance() != null && BluetoothSppConnection.getInstance().isConnectedTo(retrieving)) {
			BluetoothSppConnection.getInstance().close();
		}
		DownloadService.stopDownloads(appContext);
		AppPreferences.clearFilter(appContext);
		MModeListScreen.setTemplateToNull();
		
		NsdStore.getInstance(appContext).deleteNsdService();
	}

	/**
	 * Checks if network internet access is available.
	 * If network internet access is available, then proceed with the authentication.
	 * If network internet access is not available, inform the user of the situation.
	 * @param message - String
	 */
	private void connectNetwork(String message) {
		// If the network is down, no popup is shown and the user only gets the 701 message.
		if (SessionHelper.isNetworkAvailable()) {
			showPopup(waitPopup);
			// The listener is registered before authenticatePassword so that the login response
			// reaches netConnectionEvent and onRegisterAgentResponse.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AppState.cancelRequested = true;
					waitPopup.runWaitScreenHandler();
					HttpInternalService.setNetConnectionListener(MainScreenController.this);
					SessionHelper.authenticatePassword(appContext);
				}
			});
		} else {
			AccessLogger.getInstance().logDevice("Internet is not available.", "DEBUG: ");
			AppState.cancelRequested = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog.promptMe(appContext, R.string.HTTP_MESSAGE_701, R.string.STATUS_OK_BUTTON, null);
				}
			});
		}
	}
	
	/**
	 * Requests the device list from the device manager.
	 * @param refresh - boolean
	 */
	private void updateDeviceList(final boolean refresh) {
		// While the printer is busy, nothing happens: no popup, no request and no callback.
		if (!SessionHelper.isPrinterBusy()) {
			AccessLogger.getInstance().logDevice("Updating the list...", "DEBUG: ");
			showPopup(waitPopup);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AppState.cancelRequested = true;
					waitPopup.runWaitScreenHandler();
					DeviceManager.setDeviceEventListener(MainScreenController.this);
					DeviceManager.setInstance(deviceManager);
					deviceManager.getDevices(refresh);
				}
			});
		}
	}
	
	/**
	 * Gets the device information snapshot from the device.
	 * @param fromList - boolean
	 */
	private void requestSnapshot(boolean fromList) {
		AccessLogger.getInstance().logDevice("Getting snapshot...", "DEBUG: ");
		// With fromList and a null or empty recordList, nothing is requested and no callback
		// follows.
		if (fromList) {
			if (AppState.recordList != null && !AppState.recordList.isEmpty()) {
				// The first record's file name is stored as the retrieving device.
				// onDeviceDataResult reads it back to name the queued upload.
				String name = AppState.recordList.firstElement().getFileName();
				SavingMonitor.getInstance().setRetrievingDev(name);
				Vector<FileRecord> recordList = new Vector<FileRecord>();
				recordList.addAll(AppState.recordList);
				DeviceManager.setDeviceEventListener(MainScreenController.this);
				DeviceManager.setInstance(deviceManager);
				deviceManager.getSnapshots(recordList);
			}
		} else {
			// Requires AppState.lastItem to be non-null; its user name identifies the device to
			// read.
			String name = AppState.lastItem.getUserName();
			SavingMonitor.getInstance().setRetrievingDev(name);
			DeviceManager.setDeviceEventListener(MainScreenController.this);
			DeviceManager.setInstance(deviceManager);
			deviceManager.requestSnapshots(name);
		}
	}
	
	/**
	 * Registers the last selected device with the server.
	 */
	private void registerDevice() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The check keeps repeated registrations from stacking progress dialogs;
				// onRegisterDeviceResponse dismisses it.
				if (!Dialog.progressWaitDialogIsShowing()) {
					Dialog.showProgressDialog(appContext, appContext.getString(R.string.EMPTY_STRING));
				}
				HttpInternalService.setNetConnectionListener(MainScreenController.this);
				// With no selected item, no registration is sent, so no response arrives to
				// dismiss the progress dialog.
				if (AppState.lastItem != null) {
					SessionHelper.registerDevice(AppState.lastItem, AppState.deviceId, AppState.appContext);
				}
			}
		});
	}
	
	/**
	 *  Show the PopupBase dialog. 
	 * @param popup - PopupBase - the class element of the object that is going to be shown
	 */
	private void showPopup(final PopupBase popup) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The popup reference is captured when showPopup is called. A null or
				// already-visible popup is skipped, and exceptions from show are logged instead of
				// thrown.
				if (popup != null) {
					if (!popup.isShowing()) {
						try {
							popup.show();
							Log.e("count", "count1");
						} catch (Exception e) {
							AccessLogger.getInstance().logDevice("PopupManager.showDialog: " + e.getMessage(), "ERROR: ");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Initialize the Wait Popup Dialog to notify the user that some events are undergoing.
	 */
	private void initWaitPopup() {
		// Throws ClassCastException if the context is not an Activity. Every later runOnUiThread
		// on activity uses the Activity stored here.
		activity = (Activity) appContext;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Keeps a visible popup so that one started by an earlier event is not replaced
				// while on screen.
				if (waitPopup != null && waitPopup.isShowing()) {
					return;
				}
				waitPopup = new PopupWait(activity);
				waitPopup.setCancelable(false);
				waitPopup.setCanceledOnTouchOutside(false);
				waitPopup.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						}
						return false;
					}
				});
			}
		});
	}

	/**
	 *  If waitPopup is shown to the user, it will be dismissed.
	 */
	public void dismissWaitPopup() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (waitPopup != null && waitPopup.isShowing()) {
						waitPopup.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared even when dismiss throws, so the next initWaitPopup builds a fresh
					// popup.
					waitPopup = null;
				}
			}
		});
	}

	/**
	 * Process the result of the login request.
	 * @param statusCode - integer
	 */
	private void onRegisterAgentResponse(int statusCode) {
		// On 200, the response message is the access token: it becomes AppState.deviceId and is
		// stored before the agent registration request.
		if (statusCode == 200) {
			AppState.deviceId = message;
			AppPreferences.setAccessToken(activity, message);
			AccessLogger.getInstance().logServer("Registering mobile agent...", "DEBUG: ");
			SessionHelper.registerAgent(AppState.deviceId, appContext);
		} else {
			// 708 stores the token and goes straight to the password-expiring dialog of case 42
			// without any error text.
			if (statusCode == 708) {
				AppState.deviceId = message;
				pendingEvent = new TaskEvent(42, message);
				AppState.dialogListener.onTaskResult(pendingEvent);
				return;
			}
			// Most failures use code 8, an OK prompt. 704 uses 43, which checks session expiry,
			// and 706 uses 40, which leads to the password-change screen. For example, 703 sends
			// code 8 with the locked-user text.
			int eventCode = 8;
			if (statusCode == 400) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_400);
			} else if (statusCode == 401) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_401);
			} else if (statusCode == 702) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_403);
			} else if (statusCode == 703) {
				message = appContext.getString(R.string.USER_LOGIN_USER_LOCKED);
			} else if (statusCode == 704) {
				message = appContext.getString(R.string.USER_LOGIN_BAD_PASSWORD);
				eventCode = 43;
			} else if (statusCode == 705) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_401);
			} else if (statusCode == 403) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_403);
			} else if (statusCode == 500) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_500);
			} else if (statusCode == 706) {
				message = appContext.getString(R.string.USER_LOGIN_NEW_PASSWORD_REQUIRED);
				eventCode = 40;
			} else if (statusCode == 709) {
				message = appContext.getString(R.string.USER_LOGIN_BAD_CODE);
			} else if (statusCode == 710) {
				// For 710, any other server message is forwarded unchanged as the dialog text.
				if (message.equals(adminPrivilegesMessage)) {
					message = appContext.getString(R.string.USER_LOGIN_BAD_PASSWORD);
				}
			} else {
				// Unknown statuses get the generic 701 text and may drop the stored token.
				message = appContext.getString(R.string.HTTP_STATUS_CODE_701);
				clearSessionIfNeeded();
			}
			pendingEvent = new TaskEvent(eventCode, message);
			AppState.dialogListener.onTaskResult(pendingEvent);
		}
	}
	
	private void clearSessionIfNeeded() {
		// The token is deleted only while an update is flagged, and the flag is cleared so the
		// deletion happens once per flag.
		if (AppState.updateAvailable) {
			SessionHelper.deleteStoredToken();
			AppState.updateAvailable = false;
		}
	}

	/**
	 * Process the result from the registration of agent to the server.
	 * @param statusCode - integer
	 */
	private void onRegisterAgentResult(int statusCode) {
		// On success, code 7 is sent with an empty message; case 7 in onTaskResult then requests
		// server info. Failures send code 8 with a status text.
		if (statusCode == 200) {
			nextEventCode = 7;
			message = "";
		} else {
			AccessLogger.getInstance().logServer("Failed in registering agent.", "INFO: ");
			nextEventCode = 8;
			if (statusCode == 400) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_400);
			} else if (statusCode == 401) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_401);
			} else if (statusCode == 403) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_403);
			} else if (statusCode == 500) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_500);
			} else {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_701);
				clearSessionIfNeeded();
			}
		}
		pendingEvent = new TaskEvent(nextEventCode, message);
		AppState.dialogListener.onTaskResult(pendingEvent);
	}
	
	/**
	 * Process the result from the registration of device to the server.
	 * @param statusCode - int
	 */
	private void onRegisterDeviceResponse(int statusCode) {
		// On success, code 16 carries the server's own message. On failure, code 17 carries a
		// localized text, and 703 shares the 401 text.
		if (statusCode == 200) {
			nextEventCode = 16;
		} else {
			nextEventCode = 17;
			if (statusCode == 400) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_400);
			} else if (statusCode == 401 || statusCode == 703) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_401);
			} else if (statusCode == 403) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_403);
			} else if (statusCode == 405) {
				message = appContext.getString(R.string.REGISTER_DEVICE_HTTP_405);
			} else if (statusCode == 500) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_500);
			} else {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_701);
			}
		}
		// The progress dialog from registerDevice is closed in both outcomes before the result is
		// forwarded.
		Dialog.dismissProgressDialog();
		pendingEvent = new TaskEvent(nextEventCode, message);
		AppState.dialogListener.onTaskResult(pendingEvent);
	}
	
	
	/**
	 * Process the result of the remote services status request.
	 * @param statusCode - int
	 * @param responseMessage - String
	 */
	private void onEnableStatusResponse(int statusCode, String responseMessage) {
		// Both outcomes send code 46, so the current dialog tells success from error only by the
		// text.
		if (statusCode == 200) {
			nextEventCode = 46;
			// Any 200 reply other than exactly "ENABLED" is reported as DISABLED; responseMessage
			// must be non-null here.
			if (responseMessage.equals("ENABLED")) {
				message = "ENABLED"; 
			} else {
				message = "DISABLED";
			}
		} else {
			nextEventCode = 46;
			if (statusCode == 400) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_400);
			} else if (statusCode == 401) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_401);
			} else if (statusCode == 403) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_403);
			} else if (statusCode == 404) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_404);
			} else if (statusCode == 500) {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_500);
			} else {
				message = appContext.getString(R.string.HTTP_STATUS_CODE_701);
			}
		}
		pendingEvent = new TaskEvent(nextEventCode, message);
		AppState.dialogListener.onTaskResult(pendingEvent);
	}

	/**
	 * Process the result from Uploading of report to the server.
	 * @param statusCode - integer
	 * @param file - the uploaded record
	 */
	private void onReportUploadResult(int statusCode, FileRecord file) {
		// Handles request 107. Success marks the file as sent and updates ReportQueue counters;
		// any outcome clears sendInProgress.
		if (statusCode == 200) {
			SessionHelper.setFlag(file.getFileName(), true);
			ReportQueue.sentCount++;
			ReportQueue.sendSucceeded = true;
			HttpInternalService.setNetConnectionListener(MainScreenController.this);
			ReportQueue.sendInProgress = false;
		} else {
			ReportQueue.sendSucceeded = false;
			ReportQueue.sendInProgress = false;
			// Maps failures to progress codes 900 to 906. For example, 405 gives 904, and 703,
			// which has no case here, gives 906.
			switch (statusCode) {
			case 400:
				AppState.progressValue = 900;
				break;
			case 401:
				AppState.progressValue = 901;
				break;
			case 403:
				AppState.progressValue = 902;
				break;
			case 404:
				// A 404 also clears both flags for the file.
				SessionHelper.setFlags(file.getFileName(), false, false);
				AppState.progressValue = 903;
				break;
			case 405:
				AppState.progressValue = 904;
				break;
			case 500:
				AppState.progressValue = 905;
				break;
			default:
				AppState.progressValue = 906;
				break;
			}
		}
	}

	/**
	 * Requests the device information of the discovered devices.
	 * @param status - integer
	 * @param data - object
	 */
	private void onDeviceInfoResult(int status, Object data) {
		// Status 1000 carries the discovered devices as a Vector and asks for their info. Status
		// 1001 reports failure through code 12. Other statuses are ignored.
		if (status == 1000) {
			AccessLogger.getInstance().logDevice("Getting device infos...", "DEBUG: ");
			Vector deviceRecords = (Vector) data;
			DeviceManager.setDeviceEventListener(MainScreenController.this);
			DeviceManager.setInstance(deviceManager);
			deviceManager.getDeviceInfo(deviceRecords);
		} else if (status == 1001) {
			AppState.downloadQueue = null;
			AppState.cancelRequested = false;
			AccessLogger.getInstance().logDevice("Failed in discovering devices.", "DEBUG: ");
			resultEvent = new TaskEvent(12, "");
			AppState.getCurrentDialog().taskEvent(resultEvent);
		}
	}

	/**
	 * Processes the saved device information and requests their registration status.
	 * @param status - integer
	 * @param data - object
	 */
	private void onDeviceSaveResult(int status, Object data) {
		// For status 1000, the received Vector becomes AppState.downloadQueue. An empty queue,
		// status 1001 and status 1003 all end with code 12 to the current dialog.
		if (status == 1000) {
			AccessLogger.getInstance().logDevice("Saving devices...", "DEBUG: ");
			AppState.downloadQueue = (Vector) data;
			if (!AppState.downloadQueue.isEmpty()) {
				// A fresh DeviceManager handles the status request; it replaces the one built in
				// onTaskResult.
				deviceManager = new DeviceManager(AppState.appContext);
				DeviceManager.setDeviceEventListener(MainScreenController.this);
				DeviceManager.setInstance(deviceManager);
				deviceManager.getConnectionAndRegistrationStatus(AppState.downloadQueue);
			} else {
				AppState.downloadQueue = null;
				AppState.cancelRequested = false;
				AccessLogger.getInstance().logDevice("Failed in getting device info.", "DEBUG: ");
				resultEvent = new TaskEvent(12, "");
				AppState.getCurrentDialog().taskEvent(resultEvent);
			}
		} else if (status == 1001) {
			AppState.downloadQueue = null;
			AccessLogger.getInstance().logDevice("Failed in getting device info.", "DEBUG: ");
			AppState.cancelRequested = false;
			resultEvent = new TaskEvent(12, "");
			AppState.getCurrentDialog().taskEvent(resultEvent);
			// After a 1001 failure, the calling thread sleeps 500 ms once the dialog has been
			// notified.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (status == 1003) {
			AppState.downloadQueue = null;
			AppState.cancelRequested = false;
			AccessLogger.getInstance().logDevice("Remote services is disabled. Cannot get device info.", "ERROR: ");
			resultEvent = new TaskEvent(12, "");
			AppState.getCurrentDialog().taskEvent(resultEvent);
		}
	}

	/**
	 * Processes the data retrieved from a device and passes on the next task.
	 * @param status - integer
	 * @param data - object
	 */
	private void onDeviceDataResult(int status, Object data) {
		// The retrieving device is read before any branch clears it, so it can name the upload
		// queued by code 9.
		String name = SavingMonitor.getInstance().getRetrievingDev();
		if (status == 1000) {
			if (data == null) {
				SavingMonitor.getInstance().setRetrievingDev(null);
				resultEvent = new TaskEvent(-1, "");
			} else {
				// A FileRecord replaces the whole recordList, which must be non-null. Code 9
				// follows only if updates are pending; otherwise code -1 just closes the wait
				// popup.
				if (data instanceof FileRecord) {
					FileRecord record = (FileRecord) data;
					AppState.recordList.removeAllElements();
					AppState.recordList.add(record);
					if (SessionHelper.hasPendingUpdates(appContext)) {
						resultEvent = new TaskEvent(9, name);
					} else {
						resultEvent = new TaskEvent(-1, "");
					}	
				}
				else {
					AccessLogger.getInstance().logDevice("Handle Class Cast Exception for this "+data+" object", "INFO: ");
					SavingMonitor.getInstance().setRetrievingDev(null);
					resultEvent = new TaskEvent(-1, "");
				}
			}
		} else if (status == 1003) {
			// 1003 leads to the remote-services confirmation of case 45, and 1002 to the
			// memory-full prompt of case 31.
			AppState.downloadQueue = null;
			resultEvent = new TaskEvent(45, null);
			SavingMonitor.getInstance().setRetrievingDev(null);
		} else if (status == 1002) {
			AppState.downloadQueue = null;
			resultEvent = new TaskEvent(31, appContext.getString(R.string.GET_DATA_MEMORY_FULL));
			SavingMonitor.getInstance().setRetrievingDev(null);
		} else {
			// Any other status stores data as the new recordList, which must be a Vector or null,
			// and triggers the retry dialog of case 10.
			AppState.downloadQueue = null;
			AppState.recordList = (Vector) data;
			resultEvent = new TaskEvent(10, appContext.getString(R.string.GET_DATA_MESSAGE_FAILED));
			SavingMonitor.getInstance().setRetrievingDev(null);
		}
		// Every branch clears the cancel flag and forwards its event through dialogListener.
		AppState.cancelRequested = false;
		AppState.dialogListener.onTaskResult(resultEvent);
	}
	
	/**
	 * Reports the result to the current dialog.
	 * @param status - integer
	 * @param data - object
	 */
	private void onDeviceDiscoveryFailed(int status, Object data) {
		// Status and data are ignored; any discovery failure reports code 12.
		AppState.cancelRequested = false;
		resultEvent = new TaskEvent(12, "");
		AppState.getCurrentDialog().taskEvent(resultEvent);
	}

	/**
	 * Updates the stored devices with the received registration status.
	 * @param status - integer
	 * @param data - object
	 */
	private void onDeviceUpdateResult(int status, Object data) {
		// Merges the received registration status with stored devices, saves each record, then
		// asks DeviceManager to apply the status to the records that were already stored.
		if (status == 1000) {
			MfpDeviceHandler db = MfpDeviceHandler.getInstance(AppState.appContext);
			Vector<BugReport> deviceRecords = (Vector<BugReport>) data;
			Vector<BugReport> uprecords = new Vector<BugReport>();
			if (!deviceRecords.isEmpty()) {
				for (BugReport record : deviceRecords) {
					// Devices are looked up by the record's user name used as serial; records
					// without a stored match are saved but left out of uprecords.
					BugReport item = db.getDeviceBySerial(record.getUserName());
					if (item != null) {
						// The stored screenshot setting wins. For example, received true and
						// stored false make the record false, and its anonymous flag is also
						// cleared.
						if (record.isAttachScreenshot() != item.isAttachScreenshot()) {
							record.setAttachScreenshot(item.isAttachScreenshot());
							if (!item.isAttachScreenshot()) { 
								record.setAnonymous(false);
							}
						}
						uprecords.add(record);
					}
					SessionHelper.saveDevice(record, AppState.appContext, true);
				}
				
				// uprecords may be empty when no received record was already stored; it is still
				// passed on.
				deviceManager = new DeviceManager(AppState.appContext);
				DeviceManager.setDeviceEventListener(MainScreenController.this);
				DeviceManager.setInstance(deviceManager);
				deviceManager.setRegistrationStatus(uprecords);
			} else {
				AppState.cancelRequested = false;
				resultEvent = new TaskEvent(12, "");
				AppState.getCurrentDialog().taskEvent(resultEvent);
			}
		} else {
			// On failure, every device in AppState.downloadQueue is refreshed before code 12 is
			// reported.
			SessionHelper.refreshAllDevices(AppState.downloadQueue, appContext);
			AppState.cancelRequested = false;
			resultEvent = new TaskEvent(12, "");
			AppState.getCurrentDialog().taskEvent(resultEvent);
		}
	}
	
	/**
	 * Logs and shows the result of enabling or disabling remote services.
	 * @param status - integer
	 * @param data - Boolean
	 */
	private void onRemoteServicesToggled(int status, Object data) {
		// data must be a non-null Boolean: true selects the disable texts and false the enable
		// texts. For example, status 1000 with false logs and shows REMOTE_SERVICES_ENABLE_SUCCESS
		// with prefix INFO.
		dismissWaitPopup();
		final String name = AppState.lastItem.getUserName(); 
		String prefix;
		if (status == 1000) {
			prefix = "INFO: ";
			if ((boolean) data) {
				remoteServicesMessageId = R.string.REMOTE_SERVICES_DISABLE_SUCCESS;
			} else {
				remoteServicesMessageId = R.string.REMOTE_SERVICES_ENABLE_SUCCESS;
			}
		} else {
			prefix = "ERROR: ";
			if ((boolean) data) {
				remoteServicesMessageId = R.string.REMOTE_SERVICES_DISABLE_FAILED;
			} else {
				remoteServicesMessageId = R.string.REMOTE_SERVICES_ENABLE_FAILED;
			}
		}
		// Requires AppState.lastItem to be non-null; its user name is added to the log line.
		AccessLogger.getInstance().logDevice(AppState.appContext.getResources().getString(remoteServicesMessageId) + " " + name, prefix);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Dialog.promptMe(AppState.appContext, remoteServicesMessageId, R.string.STATUS_OK_BUTTON, null);
			}
		});
	}

	/*
	 * Handles the network responses
	 */
	@Override
	public void netConnectionEvent(NetworkEvent netEvent) {
		int eventCode = netEvent.getRequestId();
		int statusCode = netEvent.getStatusCode();
		String responseMessage = netEvent.getMessage();
		// Stored before dispatch because the login and registration handlers read the server text
		// from this field.
		message = netEvent.getMessage();
		// Request ids without a case are ignored.
		switch (eventCode) {
		case 101:
			onRegisterAgentResponse(statusCode);
			break;
		case 103:
			onRegisterAgentResult(statusCode);
			break;
		case 105:
			onRegisterDeviceResponse(statusCode);
			break;
		case 107:
			NetworkEvent result = netEvent;
			// Data may be null, as in the event sent by logoutAndClose; a status event is posted
			// with the checksum or with null.
			FileRecord mfpDevice = (FileRecord) result.getData();
			onReportUploadResult(statusCode, mfpDevice);
			if (mfpDevice != null) {
				SessionHelper.postStatusEvent(mfpDevice.getChecksum());
			} else {
				SessionHelper.postStatusEvent((String) null);
			}
			break;
		case 111:
			// The code must be written before the flag so that WaitForResponseThread never
			// releases the sender with a stale code.
			lastResultCode = statusCode;
			responseReceived = true;
			break;
		case 120:
			onEnableStatusResponse(statusCode, responseMessage);
			break;
		// Per-report progress: the message identifies the report and goes to both SendingMonitor
		// and the status event.
		case 901:
			SendingMonitor.getInstance().updateReport(netEvent.getMessage(), netEvent.getStatusCode());
			SessionHelper.postStatusEvent(netEvent.getMessage());
			break;
		}
	}
	
	/*
	 * Handles the events from the device manager
	 */
	@Override
	public void deviceEvent(DeviceEvent event) {
		// Routes device callbacks by code, and the handlers read status and data; codes without a
		// case are ignored.
		int code = event.getCode();
		int status = event.getValue();
		Object data = event.getData();
		switch (code) {	
		case 100:
			onDeviceInfoResult(status, data);
			break;
		case 101:
			onDeviceSaveResult(status, data);
			break;
		case 102:
			onDeviceDataResult(status, data);
			break;
		case 103:
			onDeviceUpdateResult(status, data);
			break;
		case 105:
			onDeviceDiscoveryFailed(status, data);
			break;
		case 106:
			onRemoteServicesToggled(status, data);
			break;
		}
	}

	@Override
	public void onTaskReceived(TaskEvent event) {
		// Only code 23 is handled; it restarts sending the queued reports.
		if (event.getCode() == 23) {
			Log.d("sending-bugs", "Internet is back. Sending reports...");
			sendQueuedReports();
		}
	}

	/**
	 * Sends the queued reports. 
	 */
	public void sendQueuedReports() {
		// Runs on a new thread because it blocks on each server response. Without network, it
		// sends code 13 to the secondary handler instead.
		new Thread() {
			public void run() {
				if (SessionHelper.isNetworkAvailable()) {
					try {
						boolean uploadSuccess = false;
						Vector<String> pending = ReportSender.getPendingUsers();
						// The pending list is read once, so users queued after this point wait for
						// the next call.
						int size = pending.size();
						for (int i = 0; i < size ; i++) {
							String name = pending.elementAt(i);
							BugReport record = MfpDeviceHandler.getInstance(appContext).getDeviceBySerial(name);
							// Cleared before the request so that a flag left from an earlier
							// response does not end the wait at once.
							responseReceived = false;
							HttpInternalService.setNetConnectionListener(MainScreenController.refreshDeviceStatus());
							SessionHelper.sendDeviceInfo(record, AppState.deviceId, appContext);
							
							// join blocks this thread until a request-111 response sets
							// responseReceived; the waiter polls every 500 ms with no other exit.
							WaitForResponseThread waitResponse = new WaitForResponseThread();
							waitResponse.start();
							waitResponse.join();
							// A 401 turns off autoStart, records code 901 and resets that user's
							// reports. The token is then refreshed and the request sent once more.
							// For example, 401 and then 200 ends with the user flagged as sent and
							// uploadSuccess true.
							if (lastResultCode == 401) {
								AppState.autoStart = false;
							}
							onReportUploadOutcome(lastResultCode, record);
							if (lastResultCode == 401) {
								HttpInternalService.refreshToken(appContext);
								responseReceived = false;
								SessionHelper.sendDeviceInfo(record, AppState.deviceId, appContext);
								WaitForResponseThread waitResponse2 = new WaitForResponseThread();
								waitResponse2.start();
								waitResponse2.join();
								onReportUploadOutcome(lastResultCode, record);
							}
							
							if (lastResultCode == 200) {
								uploadSuccess = true;
							}
							// Once logout has set firstRun, every remaining user gets code 906 and
							// a reset, whatever the upload result.
							if (AppState.firstRun) {
								SessionHelper.setDeviceCode(name, 906, appContext);
								ReportSender.resetUserReports(name);
							}
						}
						// ReportSender starts only if at least one user got 200 and no logout
						// happened during the loop.
						if (uploadSuccess && !AppState.firstRun) {
							HttpInternalService.setNetConnectionListener(refreshDeviceStatus());
							AccessLogger.getInstance().logServer("Sending report...", "INFO: ");
							ReportSender.startSending();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Registers this controller as the screen listener before the handler shows
					// the no-internet message.
					AppState.setScreenListener(refreshDeviceStatus());
					TaskEvent event = new TaskEvent(13,"Popup Event: Internet is not available.");
					AppState.getSecondaryHandler().taskEvent(event);
				}
			}
		}.start();
	}

	/**
	 * Stores a progress code for a failed upload and resets the device's reports; on 200, it only
	 * sets the sent flag.
	 */
	private void onReportUploadOutcome(int statusCode, BugReport mfpDevice) {
		if (statusCode != 200) {
			int progressValue;
			AccessLogger.getInstance().logServer("Failed in getting device upload url.", "INFO: ");
			// Unlike onReportUploadResult, 703 maps to 907 here. For example, 500 gives 905, and
			// an unlisted status such as 502 gives 906.
			switch (statusCode) {
			case 400:
				progressValue = 900;
				break;
			case 401:
				progressValue = 901;
				break;
			case 403:
				progressValue = 902;
				break;
			case 404:
				SessionHelper.setFlags(mfpDevice.getUserName(), false, false);
				progressValue = 903;
				break;
			case 405:
				progressValue = 904;
				break;
			case 500:
				progressValue = 905;
				break;
			case 703:
				progressValue = 907;
				break;
			default:
				progressValue = 906;
				break;
			}
			
			// mfpDevice must be non-null on failure; its user name keys both the code and the
			// reset.
			String name = mfpDevice.getUserName();
			SessionHelper.setDeviceCode(name, progressValue, appContext);
			ReportSender.resetUserReports(name);
		} else {
			SessionHelper.setFlag(mfpDevice.getUserName(), true);
		}
	}
	
	private void showPasswordExpired() {
		// The token and the stored user are deleted before the dialog appears, so they are gone
		// whether or not the user acknowledges it.
		SessionHelper.deleteStoredToken();
		Encryption encryption = new Encryption(KeyDatabase.getInstance(appContext).getKey());
		SeparatedPair user = UserStore.getInstance(appContext, encryption).getUser();
		UserStore.getInstance(appContext, encryption).deleteUser(user);
		dismissWaitPopup();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				passwordExpiredDialog = Dialog.promptMe(AppState.appContext, R.string.PASSWORD_EXPIRED, R.string.STATUS_OK_BUTTON, new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						if (!AppState.syncEnabled) {
							activity.finish();
						}
					}
				});
				// Not cancellable and the search key is consumed, so only OK closes it; OK also
				// finishes the activity when sync is off.
				passwordExpiredDialog.setCancelable(false);
				passwordExpiredDialog.setCanceledOnTouchOutside(false);
				passwordExpiredDialog.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						}
						return false;
					}
				});
				passwordExpiredDialog.show();
			}
		});
	}
	
	private void showRemoteServicesConfirm() {
		// Posts through this object's own runOnUiThread and finish instead of the static activity
		// used elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An earlier confirmation that is still showing is closed, leaving one on screen.
				if (remoteServicesDialog != null && remoteServicesDialog.isShowing()) {
					remoteServicesDialog.dismiss();
				}
				remoteServicesDialog = Dialog.questionMe(appContext, 
						appContext.getResources().getString(R.string.REMOTE_SERVICES_ENABLE_CONFIRMATION, AppState.lastItem.getUserName()), 
						R.string.STATUS_ENABLE_BUTTON, R.string.STATUS_CANCEL_BUTTON, 
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Click handlers run on the UI thread, where runOnUiThread runs
								// its task at once, so waitPopup exists when showPopup reads it.
								initWaitPopup();
								showPopup(waitPopup);
								runOnUiThread(new Runnable() {
									public void run() {
										SessionHelper.startDeviceJob(appContext, AppState.lastItem, MainScreenController.this);
									}
								});
							}
						}, 
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Cancel closes this screen without starting the job.
								finish();
							}	
					});
				remoteServicesDialog.show();
			}
		});
	}
	
	/**
	 * Waits until a network response has been received.
	 */
	private class WaitForResponseThread extends Thread {
		/**
		 * Polls the flag every 500 ms. An interrupt only prints a stack trace and the loop keeps
		 * waiting.
		 */
		public void run() {
			while (!MainScreenController.this.responseReceived) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
