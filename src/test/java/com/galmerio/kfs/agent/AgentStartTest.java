package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.SplashScreen;
import com.galmerio.kfs.ui.screens.UserLoginScreen;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the device agent; its device list routes to sign-in, the splash, or shows the stored devices. */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest extends AgentScreens {

	@Test
	public void agentOpensAtSignInThenSplashThenTheList() throws Exception {
		// no stored token: the sign-in screen replaces the agent
		NavDrawerMainActivity first = AgentScreens.openAgent();
		AgentScreens.started(UserLoginScreen.class);
		assertTrue(first.isFinishing());

		// signed in, first boot: the splash is started and the flag is cleared
		AgentScreens.signedIn("admin", "Admin2024x", "HQ1000");
		AppPreferences.setFirstBoot(AppState.appContext, true);
		AgentScreens.openAgent();
		AgentScreens.started(SplashScreen.class);
		assertFalse(AppPreferences.isFirstBoot(AppState.appContext));

		// then the stored devices are listed
		BugReport device = new BugReport();
		device.setUserName("VX10000001");
		MfpDeviceHandler.getInstance(AppState.appContext).saveDevice(device);
		NavDrawerMainActivity main = AgentScreens.openAgent();
		ListView list = (ListView) main.findViewById(R.id.listView);
		AgentScreens.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(device.getUserName(), ((BugReport) list.getAdapter().getItem(0)).getUserName());
		assertFalse(main.isFinishing());
	}
}
