package com.galmerio.kfs.client;

import static com.galmerio.kfs.client.FleetSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.display.PreferenceReset;
import com.galmerio.kfs.client.ui.activities.ChangeUserPasswordActivity;
import com.galmerio.kfs.client.ui.activities.SplashScreenActivity;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.ui.screens.ChangeUserPasswordScreen;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Changing the password, forced after a temporary one or by choice, and the agent's twin screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends FleetSession {
	private String passwordOf(String user) {
		for (com.google.gson.JsonElement u : server.state().getAsJsonArray("users")) {
			JsonObject o = u.getAsJsonObject();
			if (user.equals(o.get("userId").getAsString())) return o.get("password").getAsString();
		}
		return null;
	}

	private void fill(Activity screen, String old, String pw, String confirm) {
		type(screen, R.id.edit_text_old_pwd, old);
		type(screen, R.id.edit_text_new_pwd, pw);
		type(screen, R.id.edit_text_confirm_pwd, confirm);
	}

	@Test
	public void temporaryPasswordMustBeRenewedBeforeTheSplash() throws Exception {
		typeAndSignIn(server, "newbie", "Temp0001x");
		Intent change = next();
		assertTrue(change.getBooleanExtra("KEY_LOGIN_TEMPORARY", false));
		Activity screen = open(change);
		fill(screen, "Temp0001x", "Renewed2026x", "Renewed2026x");
		screen.findViewById(R.id.button_change_pwd).performClick();

		Intent splash = next();
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals("Renewed2026x", passwordOf("newbie"));
		assertFalse(PreferenceReset.isFlagSet(app));

		// The splash signs the agent in with the new password, so the agent's user is newbie.
		open(splash);
		next();
		assertEquals(1, server.state().getAsJsonObject("agents").size());
		assertEquals("newbie", UserStore.getInstance(app, new Encryption(KeyDatabase.getInstance(app).getKey())).getUser().getFirst());
	}

	@Test
	public void signedInUserChangesThePassword() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		Activity screen = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup().get();
		fill(screen, "Admin2024x", "Changed2026x", "Changed2026x");
		screen.findViewById(R.id.button_change_pwd).performClick();
		await(screen::isFinishing);
		assertEquals("Changed2026x", passwordOf("admin"));
	}

	/** The form checks before sending: an empty field keeps the button off, and the policy is applied to what is typed. */
	@Test
	public void formRefusesEmptyMismatchedAndPolicyBreakingPasswords() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		Activity screen = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup().get();
		fill(screen, "Admin2024x", "Changed2026x", "");
		assertFalse(screen.findViewById(R.id.button_change_pwd).isEnabled());

		fill(screen, "Admin2024x", "Changed2026x", "Changed2026y");
		screen.findViewById(R.id.button_change_pwd).performClick();
		await(() -> shows(screen, app.getString(R.string.CHANGE_PASSWORD_400_NOT_MATCH)));

		fill(screen, "Admin2024x", "ChangedNow", "ChangedNow");
		screen.findViewById(R.id.button_change_pwd).performClick();
		await(() -> shows(screen, app.getString(R.string.RESULT_PASSWORD_POLICY_ONE_NUMBER)));
		assertEquals("Admin2024x", passwordOf("admin"));
	}

	/** The agent's twin: UserLoginScreen's fields for a user who must choose a new password, then ChangeUserPasswordScreen. */
	@Test
	public void agentScreenSendsTheNewPasswordGrantAndRegisters() throws Exception {
		AppState.username = server.baseUrl();
		AppState.password = "newbie";
		AppState.filePath = "AC3000";
		AppState.authToken = "Temp0001x";
		ActivityController<ChangeUserPasswordScreen> c = Robolectric.buildActivity(ChangeUserPasswordScreen.class);
		c.get().setTheme(R.style.Theme_AppCompat_Light); // AppTheme has no action bar, which this screen hides
		Activity screen = c.setup().get();
		fill(screen, "Temp0001x", "Agent2026x", "Agent2026x");
		screen.findViewById(R.id.button_change_pwd).performClick();

		assertEquals(com.galmerio.kfs.ui.screens.NavDrawerMainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("Agent2026x", passwordOf("newbie"));
		assertEquals(1, server.state().getAsJsonObject("agents").size());
	}
}
