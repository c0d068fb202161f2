package com.galmerio.kfs.client;

import static com.galmerio.kfs.client.FleetSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.client.ui.activities.SplashScreenActivity;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The splash after sign-in loads the user and groups, signs the agent in at the group's server, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends FleetSession {
	@Test
	public void splashSignsTheAgentInAndOpensTheMainScreen() throws Exception {
		typeAndSignIn(server, "admin", "Admin2024x");
		Intent splash = next();
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		open(splash);

		Intent main = next();
		assertEquals(NavDrawerMainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(AppPreferences.isFirstBoot(app));
		assertFalse(AppPreferences.getAccessToken(app).isEmpty());
		assertEquals(1, server.state().getAsJsonObject("agents").size());
	}

	/** A session the server no longer knows: the splash clears the stored session and goes back to login. */
	@Test
	public void expiredSessionEndsTheSplashAtLogin() throws Exception {
		typeAndSignIn(server, "admin", "Admin2024x");
		Intent splash = next();
		AppPreferences.setKfsCookies(app, new HashSet<>(Set.of("KFSSESSION=expired")));
		open(splash);

		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(AppPreferences.getKfsUser(app).isEmpty());
	}
}
