package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The profile, log out, about; and the drawer items and profile rows that roles hide. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SignedIn {
	@Test
	public void profileViewEditAndPermissions() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment profile = SignedIn.open(main, R.id.nav_profile);
		ListView rows = profile.getView().findViewById(R.id.lv_profile);
		rows.performItemClick(null, 0, 0);
		Activity view = FleetSession.open(FleetSession.next());
		TextView name = view.findViewById(R.id.tv_full_name);
		FleetSession.await(() -> "Ada Admin".equals(name.getText().toString()));

		view.onOptionsItemSelected(new RoboMenuItem(R.id.id_edit_profile));
		SignedIn.forResult(view, edit -> {
			((TextView) edit.findViewById(R.id.edit_text_lname)).setText("Lovelace");
			edit.onOptionsItemSelected(new RoboMenuItem(R.id.id_save_profile));
			FleetSession.await(edit::isFinishing);
		});
		FleetSession.await(() -> "Ada Lovelace".equals(name.getText().toString()));
		assertEquals("Lovelace", SignedIn.find(server, "users", "userId", "admin").get("lastName").getAsString());

		FleetSession.find(view.getWindow().getDecorView(), Button.class).performClick();
		Activity permissions = FleetSession.open(FleetSession.next());
		ListView granted = permissions.findViewById(R.id.lv_user_permission);
		assertEquals(6, granted.getAdapter().getCount()); // of 7: 11 is a fixed permission, not listed
	}

	@Test
	public void logoutClearsTheSessionAndOpensLogin() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_logout));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = FleetSession.next();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(AppPreferences.getKfsUser(main).isEmpty() && AppPreferences.getKfsCookies(main).isEmpty());
	}

	@Test
	public void backThenExitClosesTheAppForAFirstBootStart() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		main.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FleetSession.await(main::isFinishing);
		assertTrue(AppPreferences.isFirstBoot(main));
	}

	@Test
	public void aboutOpensThePrivacyPolicyInTheBrowser() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
		Activity about = FleetSession.open(FleetSession.next());
		FleetSession.find(about.getWindow().getDecorView(), Button.class).performClick();
		Intent browser = FleetSession.next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(about.getString(R.string.ABOUT_PRIVACY_POLICY_LINK), browser.getDataString());
	}

	@Test
	public void rolesHideDrawerItemsAndTheDeviceToolRow() throws Exception {
		Menu customer = ((NavigationView) SignedIn.drawer(server, "customer", "Customer2024x").findViewById(R.id.nav_view)).getMenu();
		assertNull(customer.findItem(R.id.nav_task_status));
		assertNotNull(customer.findItem(R.id.nav_notifications));
		NavDrawerMainActivity main = SignedIn.drawer(server, "customer", "Customer2024x");
		ListView rows = SignedIn.open(main, R.id.nav_profile).getView().findViewById(R.id.lv_profile);
		assertEquals(main.getResources().getStringArray(R.array.profile_label).length - 1, rows.getAdapter().getCount());

		Menu service = ((NavigationView) SignedIn.drawer(server, "service", "Service2024x").findViewById(R.id.nav_view)).getMenu();
		assertNull(service.findItem(R.id.nav_notifications));
		assertNull(service.findItem(R.id.nav_list_reports));
		assertNotNull(service.findItem(R.id.nav_task_status));
	}
}
