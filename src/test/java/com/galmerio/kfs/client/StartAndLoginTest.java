package com.galmerio.kfs.client;

import static com.galmerio.kfs.client.FleetSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.client.ui.activities.SplashScreenActivity;
import com.galmerio.kfs.client.ui.device.GroupListFragment;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Start and route, sign in and password help. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends FleetSession {
	private String launch() throws InterruptedException {
		Robolectric.buildActivity(NavDrawerMainActivity.class).setup();
		Intent next = next();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void launcherRoutesByTheStoredSession() throws Exception {
		assertEquals(LoginActivity.class.getName(), launch());

		AppPreferences.setKfsUser(app, "{\"user\":{\"userId\":\"admin\",\"roleSetting\":1,\"permissions\":[30,32]}}");
		AppPreferences.setKfsCookies(app, new HashSet<>(Set.of("KFSSESSION=x")));
		PreferenceReset.setFlag(app, false);
		assertEquals(SplashScreenActivity.class.getName(), launch());

		AppPreferences.setFirstBoot(app, false);
		AppPreferences.setKfsBaseUrl(app, server.baseUrl());
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupListFragment);
	}

	@Test
	public void relaunchAfterLeavingTheTemporaryPasswordChangeLandsOnLogin() throws Exception {
		typeAndSignIn(server, "newbie", "Temp0001x");
		open(next()).onBackPressed(); // the change-password screen, left without a change
		assertEquals(LoginActivity.class.getName(), launch());
	}

	@Test
	public void withoutPermissionsTheLauncherExplainsThem() {
		shadowOf(app).denyPermissions(com.galmerio.kfs.app.state.AppState.requiredPermissions);
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertTrue(SignedIn.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.PERMISSION_DETAILS_PHONE)));
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// Skip: a snackbar says why, in words, with the way to the settings.
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(main, "The app needs these permissions to work."));
	}

	@Test
	public void signInWithATypedServerUrlOpensTheSplash() throws Exception {
		// A server URL mistyped after a refused sign-in signs in nowhere, not at the server typed before.
		LoginActivity login = typeAndSignIn(server, "nobody", "x");
		await(() -> shows(login, app.getString(R.string.LOGIN_ERROR_RESPONSE_MESSAGE_401_LOCKED)));
		type(login, R.id.editTextServerUrl, "no server here");
		type(login, R.id.editTextUserName, "admin");
		type(login, R.id.editTextPassword, "Admin2024x");
		login.findViewById(R.id.buttonLogin).performClick();
		await(() -> shows(login, app.getString(R.string.HTTP_STATUS_CODE_701)));
		assertEquals(null, shadowOf(app).peekNextStartedActivity());

		typeAndSignIn(server, "admin", "Admin2024x");
		assertEquals(SplashScreenActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(server.baseUrl(), AppPreferences.getKfsBaseUrl(app));
		assertFalse(AppPreferences.getKfsCookies(app).isEmpty());
	}

	@Test
	public void passwordHelpIsSentForTheTypedUser() throws Exception {
		LoginActivity login = typeAndSignIn(server, "nobody", "x");
		await(() -> shows(login, app.getString(R.string.LOGIN_ERROR_RESPONSE_MESSAGE_401_LOCKED)));

		login.loginPasswordAssistance(null); // the layout's "Forgot password?" button, which has no id
		AlertDialog help = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) help.findViewById(R.id.edit_text_pwd_assistance_value)).setText("admin");
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shows(login, app.getString(R.string.PASSWORD_ASSISTANCE_SUCCESS_RESULT)));
	}

	private android.view.Menu drawerOf(String user) {
		AppPreferences.setKfsUser(app, user);
		AppPreferences.setKfsCookies(app, new HashSet<>(Set.of("KFSSESSION=x")));
		PreferenceReset.setFlag(app, false);
		AppPreferences.setFirstBoot(app, false);
		AppPreferences.setKfsBaseUrl(app, server.baseUrl());
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get();
		return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
	}

	@Test
	public void drawerHidesWhatTheRoleAndPermissionsDoNotAllow() {
		android.view.Menu customer = drawerOf("{\"user\":{\"userId\":\"customer\",\"roleSetting\":5,\"permissions\":[30,32]}}");
		assertEquals(null, customer.findItem(R.id.nav_task_status));
		assertTrue(customer.findItem(R.id.nav_notifications) != null && customer.findItem(R.id.nav_list_reports) != null);

		android.view.Menu service = drawerOf("{\"user\":{\"userId\":\"service\",\"roleSetting\":3,\"permissions\":[11,12]}}");
		assertTrue(service.findItem(R.id.nav_task_status) != null);
		assertEquals(null, service.findItem(R.id.nav_notifications));
		assertEquals(null, service.findItem(R.id.nav_list_reports));
	}

	@Test
	public void emptyPasswordKeepsLoginOffAndHelpForAnUnknownUserIsRefused() throws Exception {
		LoginActivity login = typeAndSignIn(server, "admin", "");
		assertFalse(login.findViewById(R.id.buttonLogin).isEnabled());

		login.loginPasswordAssistance(null);
		AlertDialog help = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) help.findViewById(R.id.edit_text_pwd_assistance_value)).setText("nobody");
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shows(login, app.getString(R.string.PASSWORD_ASSISTANCE_403)));
	}
}
