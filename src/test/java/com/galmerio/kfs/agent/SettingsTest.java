package com.galmerio.kfs.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.database.SnapshotSettings;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.ui.screens.AboutScreen;
import com.galmerio.kfs.ui.screens.ConfigureSettingsScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.NavDrawerSettings;
import com.galmerio.kfs.ui.screens.SnapshotSettingsActivity;
import com.galmerio.kfs.ui.screens.UserLoginScreen;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The agent settings (snapshot types, download folder), agent log out, agent about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AgentScreens {
	private NavDrawerMainActivity main;

	@Before
	public void signInAndOpen() throws Exception {
		signedIn("admin", "Admin2024x", "HQ1000");
		main = agent().get();
	}

	private Activity open(int item) {
		drawer(main, item);
		return shadowOf(main).peekNextStartedActivity() == null ? null : next(main);
	}

	@Test
	public void settingsKeepSnapshotTypesAndDownloadFolder() {
		NavDrawerSettings settings = (NavDrawerSettings) open(R.id.nav_settings);
		ListView list = settings.findViewById(R.id.lv_settings);
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		SnapshotSettingsActivity types = (SnapshotSettingsActivity) next(settings);
		PreferenceFragment page = (PreferenceFragment) types.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) page.findPreference("faxReport")).setChecked(true);
		((CheckBoxPreference) page.findPreference("eventLog")).setChecked(false);
		types.onBackPressed();
		assertTrue(types.isFinishing());
		assertArrayEquals(new int[] {128, 16, 8, 4, 2, 1}, SnapshotSettings.getInstance(app).getSnapshotTypes());

		shadowOf(list).performItemClick(1);
		CheckBox sdCard = next(settings).findViewById(R.id.configureSettingsUseSDCardCheckBox);
		// no SD card here: the option is off and packages go to the internal folder
		assertFalse(sdCard.isEnabled());
		assertEquals(ConfigureSettingsScreen.getInternalDownloadFolder(app), AppPreferences.getFwDownloadFolder(app));
	}

	@Test
	public void logoutForgetsTokenAndOpensSignIn() throws Exception {
		assertTrue(SessionHelper.hasStoredToken());
		open(R.id.nav_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(UserLoginScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(SessionHelper.hasStoredToken());
		assertTrue(AppPreferences.isFirstBoot(app));
	}

	@Test
	public void aboutShowsVersionAndPrivacyPolicy() {
		AboutScreen about = (AboutScreen) open(R.id.nav_about);
		String name = ((TextView) about.findViewById(R.id.aboutApplicationName)).getText().toString();
		assertTrue(name.endsWith(" " + DeviceInfo.getAppVersion(app)));
		about.displayPrivacyPolicy(null);
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(app.getString(R.string.ABOUT_PRIVACY_POLICY_LINK), browser.getDataString());
	}
}
