/*
 * Hosts the main navigation-drawer screen, where each drawer item either swaps a content screen
 * into R.id.frame_container, starts another activity, or opens a confirmation dialog.
 * onNavigationItemSelected is the single entry point, reached from drawer taps, from onCreate for
 * the initial device list, from onResume to reapply the remembered selection, and from
 * onUSBDiscovery. It keeps selectedItemId, fabEnabled and the three listener fields in step, so
 * FAB clicks, context-menu dismissal and back notifications reach the screen being shown. Screen
 * swaps are posted to a Handler rather than run inline, and exit and logout do their AppState work
 * on a worker thread before returning to the UI thread.
 */
package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.ui.components.FabClickListener;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.ui.event.ScreenChangeEvent;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.ui.event.UsbDiscoveryListener;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.NavDrawerItemFragmentActionBar;
import com.galmerio.kfs.util.AppPreferences;

/**
 * Implements NavigationView.OnNavigationItemSelectedListener so the drawer can call onNavigationItemSelected on this activity,
 * and UsbDiscoveryListener so USB discovery switches back to the device list.
 */
public class NavDrawerMainActivity extends BaseScreen implements NavigationView.OnNavigationItemSelectedListener, UsbDiscoveryListener {

	/**
	 * Tag under which the first DeviceListScreen is added in showFragment;
	 * onNavigationItemSelected looks it up by this tag when deviceListScreen is null.
	 */
	public static final String FRAGMENT_TAG_DEVICE_LIST_SCREEN = "FRAGMENT_TAG_DEVICE_LIST_SCREEN";

	private ToolbarHelper toolbarManager;
	private FabAnimator fabController;

	/**
	 * Receives onFabClick. It is set when the device list is selected, or in showFragment when the
	 * FAB is shown and enabled. Switching to the task list, where the FAB is hidden, does not
	 * clear it.
	 */
	private FabClickListener currentScreen;
	private OnDeviceListScreenListener deviceListListener;
	private OnBackDeviceListScreenListener backListener;

	/**
	 * -1 means nothing selected yet, so the first device-list selection from onCreate counts as
	 * new. onResume reapplies a selection only once this has been set.
	 */
	private int selectedItemId = -1;
	/**
	 * Whether the selected screen uses the FAB; showFragment checks it before handing the FAB to
	 * the new fragment.
	 */
	private boolean fabEnabled;
	private Handler handler;
	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	/**
	 * Kept across selections so that returning to the device list reuses the existing screen
	 * instead of creating another.
	 */
	private Fragment deviceListScreen;

	public interface OnDeviceListScreenListener {
		void onDismissDeviceListActiveContextMenu();
	}

	public interface OnBackDeviceListScreenListener {
		void onBackDeviceListScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPermissionManager(this);
		// Without the permissions only the base layout is set, so toolbarManager, fabController,
		// drawerLayout and navigationView stay null. For this reason onResume and onUSBDiscovery
		// check navigationView, and onBackPressed checks drawerLayout.
		if(!allRequiredPermissionsGranted()) {
			setContentView(R.layout.layout_base_screen);
		} else {
			setContentView(R.layout.activity_nav_drawer_main);
			toolbarManager = new ToolbarHelper(this);
			toolbarManager.setupToolbar();
			fabController = new FabAnimator(this);
			fabController.initFab();
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			android.support.v7.app.ActionBarDrawerToggle abdt = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbarManager.getToolbar(),
					R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawerLayout.setDrawerListener(abdt);
			abdt.syncState();
			navigationView = (NavigationView) findViewById(R.id.nav_view);
			if (navigationView != null) {
				navigationView.setNavigationItemSelectedListener(this);
				showUserName(navigationView.getHeaderView(0));
				// selectedItemId is still -1 here, so this selection creates the first
				// DeviceListScreen.
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_device_list));
			}
		}
	}

	private void showUserName(View headerLayout) {
		if (headerLayout != null) {
			TextView textViewContactName = (TextView) headerLayout.findViewById(R.id.tv_user);
			// The user is read through a UserStore built with an Encryption over the KeyDatabase
			// key. If getUser returns null, the header text is left as it is.
			Encryption encryption = new Encryption(KeyDatabase.getInstance(this).getKey());
			UserStore userStore = UserStore.getInstance(this, encryption);
			SeparatedPair pair = userStore.getUser();
			if (pair != null) {
				textViewContactName.setText(pair.getFirst());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* re-trigger selection of the current item */
		if (navigationView != null) {
			// The id equals selectedItemId, so onNavigationItemSelected treats it as not new.
			// Nothing is recreated; the drawer item is checked again and f(Gravity.START) is
			// called.
			if (selectedItemId != -1 && allRequiredPermissionsGranted()) {
				onNavigationItemSelected(navigationView.getMenu().findItem(selectedItemId));
			}
		}
	}

	public void onFabClick(View view) {
		if (currentScreen != null) {
			currentScreen.onFabClick();
		}
	}

	@Override
	public void onUSBDiscovery() {
		if (navigationView != null) {
			if (allRequiredPermissionsGranted()) {
				// If the device list is already selected, this only re-checks its item. The screen
				// last registered through setBackListener is then notified.
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_device_list));
				if (backListener != null) {
					backListener.onBackDeviceListScreen();
				}
			}
		}
	}

	/**
	 * The boolean only matters together with selectedItemId. When it is false and the device list
	 * is selected, the fragment is added under the tag. Otherwise the fragment is added untagged,
	 * addToBackStack gets null, and the manager's popBackStack(null, 1) runs before the commit().
	 */
	private void showFragment(final Fragment fragment, final boolean addToBackStack) {
		Runnable pendingRunnable = new Runnable() {
			@Override
			public void run() {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				// selectedItemId is read when the runnable runs, not when it is posted. Callers
				// for other screens set it to their own id first, so in practice only the device
				// list's first creation takes the tagged branch.
				if (!addToBackStack && selectedItemId == R.id.nav_device_list) {
					fragmentTransaction.add(R.id.frame_container, fragment, NavDrawerMainActivity.FRAGMENT_TAG_DEVICE_LIST_SCREEN);
				} else {
					fragmentTransaction.add(R.id.frame_container, fragment);
					fragmentTransaction.addToBackStack((String) null);
					getSupportFragmentManager().popBackStack(null, 1);
				}
				fragmentTransaction.commit();
				// The cast to FabClickListener happens only when the FAB is shown and fabEnabled
				// is true, so TaskListScreen, which sets fabEnabled false, is not cast here.
				if (fabController.getFab().isShown() && fabEnabled) {
					setCurrentScreen((FabClickListener) fragment);
				}
			}
		};
		/* Run the fragment transaction on a new handler */
		handler = new Handler();
		if (pendingRunnable != null) {
			// Posting runs the transaction later on this thread's looper, after the caller
			// returns, including the f(Gravity.START) call at the end of onNavigationItemSelected.
			// Every call replaces the handler field.
			handler.post(pendingRunnable);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			// When g(Gravity.START) is true, back only calls f(Gravity.START); otherwise it offers
			// to exit rather than popping fragments. With drawerLayout null, back does nothing.
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				showExitDialog();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		boolean isNewItem;

		switch (id) {
			case R.id.nav_device_list:
				navigationView.setCheckedItem(id);
				isNewItem = selectedItemId != id;
				if (isNewItem) {
					selectedItemId = id;
					fabEnabled = true;
					fabController.swapIconAnimated(R.drawable.ic_add_24dp);
					fabController.toggleFab(View.VISIBLE);
					// When getBackStackEntryCount() is below 1, a fresh DeviceListScreen is created. Otherwise the
					// manager's popBackStack(null, 1) is called, the action bar is reset with
					// setActionBar(0), and the tagged screen is looked up if the field is null.
					if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
						DeviceListScreen screen = new DeviceListScreen();
						showFragment(screen, false);
						deviceListScreen = screen;
					} else {
						getSupportFragmentManager().popBackStack(null, 1);
						new NavDrawerItemFragmentActionBar(NavDrawerMainActivity.this).setActionBar(0);
						if (deviceListScreen == null) {
							deviceListScreen = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DEVICE_LIST_SCREEN);
						}

					}
					// If neither the field nor the tag lookup yields a screen, the FAB and
					// context-menu listeners keep their previous targets.
					if (deviceListScreen != null) {
						setCurrentScreen((FabClickListener) deviceListScreen);
						setDeviceListListener((OnDeviceListScreenListener) deviceListScreen);
					}
				}
				break;

			case R.id.nav_task_list:
				navigationView.setCheckedItem(selectedItemId);
				isNewItem = selectedItemId != id;
				if (isNewItem) {
					selectedItemId = id;
					// deviceListListener is never cleared, so the dismiss call also runs when
					// switching between two non-device screens.
					if (deviceListListener != null) {
						deviceListListener.onDismissDeviceListActiveContextMenu();
					}
					fabEnabled = false;
					fabController.toggleFab(View.GONE);
					TaskListScreen screen = new TaskListScreen();
					// isShallowBackStack only picks the flag. Because selectedItemId is already
					// nav_task_list, showFragment takes the untagged branch either way.
					showFragment(screen, isShallowBackStack());
				}
				break;

			case R.id.nav_photo_list:
				navigationView.setCheckedItem(selectedItemId);
				isNewItem = selectedItemId != id;
				if (isNewItem) {
					selectedItemId = id;
					if (deviceListListener != null) {
						deviceListListener.onDismissDeviceListActiveContextMenu();
					}
					fabController.swapIconAnimated(R.drawable.ic_camera_24dp);
					fabController.toggleFab(View.VISIBLE);
					fabEnabled = true;
					PhotoListPerDeviceScreen screen = new PhotoListPerDeviceScreen();
					showFragment(screen, isShallowBackStack());
					// Registered as backListener so that a later onUSBDiscovery can notify this
					// screen after switching to the device list.
					setBackListener(screen);
				}
				break;

			case R.id.nav_fw_package_list:
				navigationView.setCheckedItem(selectedItemId);
				isNewItem = selectedItemId != id;
				if (isNewItem) {
					selectedItemId = id;
					if (deviceListListener != null) {
						deviceListListener.onDismissDeviceListActiveContextMenu();
					}
					fabController.swapIconAnimated(R.drawable.ic_fw_upgrade_24dp);
					fabController.toggleFab(View.VISIBLE);
					fabEnabled = true;
					NavDrawerFirmwarePackages screen = new NavDrawerFirmwarePackages();
					showFragment(screen, isShallowBackStack());
					setBackListener(screen);
				}
				break;

			case R.id.nav_configuration_list:
				navigationView.setCheckedItem(selectedItemId);
				isNewItem = selectedItemId != id;
				if (isNewItem) {
					selectedItemId = id;
					if (deviceListListener != null) {
						deviceListListener.onDismissDeviceListActiveContextMenu();
					}
					fabController.swapIconAnimated(R.drawable.ic_add_24dp);
					fabController.toggleFab(View.VISIBLE);
					fabEnabled = true;
					ConfigurationsScreen screen = new ConfigurationsScreen();
					showFragment(screen, isShallowBackStack());
					setBackListener(screen);
				}
				break;

			// Settings, about and logout leave selectedItemId unchanged, so onResume reselects the
			// screen that was shown before.
			case R.id.nav_settings:
				Intent intent = new Intent(NavDrawerMainActivity.this, NavDrawerSettings.class);
				startActivity(intent);
				break;

			case R.id.nav_about:
				Intent aboutIntent = new Intent(NavDrawerMainActivity.this, AboutScreen.class);
				startActivity(aboutIntent);
				break;

			case R.id.nav_logout:
				showLogoutDialog();
				break;
		}

		// The drawer is looked up again rather than taken from drawerLayout, and f(Gravity.START)
		// runs for every item, including ones that start another activity.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	private void setCurrentScreen(FabClickListener fragment) {
		try {
			this.currentScreen = fragment;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	private void setBackListener(OnBackDeviceListScreenListener fragment) {
		try {
			this.backListener = fragment;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	private void setDeviceListListener(OnDeviceListScreenListener fragment) {
		try {
			this.deviceListListener = fragment;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True while getBackStackEntryCount() is 0 or 1. For example, 1 gives true and 2 gives false.
	 */
	private boolean isShallowBackStack() {
		return getSupportFragmentManager().getBackStackEntryCount() < 2;
	}

	/**
	 * The dialog is built inside runOnUiThread, so it can be requested from any thread.
	 */
	private void showExitDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.questionMe(NavDrawerMainActivity.this, R.string.DEVICES_CLOSE_APP_TITLE,
						R.string.DEVICES_CLOSE_APP_CONFIRMATION, R.string.STATUS_EXIT_BUTTON, R.string.STATUS_CANCEL_BUTTON,
						new DialogInterface.OnClickListener() {
							/* Exit button pressed */
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Dialog.showProgressDialog(NavDrawerMainActivity.this, "");
								// The first-boot flag is set on the UI thread before the worker
								// thread starts.
								AppPreferences.setFirstBoot(NavDrawerMainActivity.this, true);
								new Thread(new Runnable() {
									@Override
									public void run() {
										TaskEvent taskEvent = new TaskEvent(35, "");
										// setDialogListener must come before
										// dialogListener.onTaskResult, which reads the static
										// field just assigned. cancelRequested is cleared before
										// the event with code 35 is delivered.
										AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
										AppState.cancelRequested = false;
										AppState.dialogListener.onTaskResult(taskEvent);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Dialog.dismissProgressDialog();
												// Both calls run on the UI thread only after the
												// worker has delivered the event and dismissed the
												// progress dialog.
												NavDrawerMainActivity.this.finishActivity(-1);
												NavDrawerMainActivity.this.finish();
											}
										});
									}
								}).start();
							}
						}, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Whichever way the dialog closes, the drawer item for selectedItemId is
						// checked again.
						NavDrawerMainActivity.this.navigationView.getMenu().findItem(selectedItemId).setChecked(true);
					}
				});
			}
		});
	}

	private void showLogoutDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.questionMe(NavDrawerMainActivity.this,
						R.string.LOGOUT_CONFIRMATION, R.string.STATUS_LOGOUT_BUTTON, R.string.STATUS_CANCEL_BUTTON,
						new DialogInterface.OnClickListener() {
							/* Logout button pressed */
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								AppPreferences.setFirstBoot(NavDrawerMainActivity.this, true);
								Dialog.showProgressDialog(NavDrawerMainActivity.this,
										R.string.USER_LOGIN_MESSAGE_WAIT_LOGGING_OUT);
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Logout deletes the stored token first, then delivers the
										// same code-35 event as exit and raises an AGENT_REG
										// screen event from the worker thread. Unlike exit, it
										// does not finish this activity.
										SessionHelper.deleteStoredToken();
										TaskEvent taskEvent = new TaskEvent(35, "");
										AppState.setDialogListener((TaskResultListener) MainScreenController.refreshDeviceStatus());
										AppState.cancelRequested = false;
										AppState.dialogListener.onTaskResult(taskEvent);
										notifyScreenEvent(new ScreenChangeEvent(ScreenChangeEvent.Screen.AGENT_REG, "Screen Event: Starting Connect Screen"));
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Dialog.dismissProgressDialog();
											}
										});
									}
								}).start();
							}
						}, null);
			}
		});
	}

}
