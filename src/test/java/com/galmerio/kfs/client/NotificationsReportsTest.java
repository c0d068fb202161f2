package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import java.util.HashSet;
import java.util.Set;

/** Notifications and reports, from their drawer items. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsReportsTest extends SignedIn {
	@Test
	public void notificationsListFilterSearchDetailAndShare() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment list = SignedIn.open(main, R.id.nav_notifications);
		ListView rows = list.getView().findViewById(R.id.lv_notif_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == 2);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_filter));
		SignedIn.forResult(main, f -> {
			SignedIn.pick(f, R.id.spinner_notification_type, 2);
			f.findViewById(R.id.button_filter).performClick();
		});
		assertEquals(1, rows.getAdapter().getCount());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_search));
		Activity search = FleetSession.open(FleetSession.next());
		SignedIn.search(search, "vxa1000001");
		ListView found = search.findViewById(R.id.lv_search_notification);
		assertEquals(2, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Activity detail = FleetSession.open(FleetSession.next());
		FleetSession.await(() -> SignedIn.texts(detail.getWindow().getDecorView()).contains("Paper jam in cassette 1"));

		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		main.findViewById(R.id.menu_notif_share).performClick();
		Intent chooser = FleetSession.next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Magenta below 10%", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void drawerNotificationsWithoutAPinnedGroupListTheWholeGroupTree() throws Exception {
		FleetSession.start();
		NavDrawerMainActivity main = FleetSession.open(FleetSession.signedIn(server, "admin", "Admin2024x"));
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = SignedIn.open(main, R.id.nav_notifications).getView().findViewById(R.id.lv_notif_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == 3);
	}

	@Test
	public void reportsListFilterSearchDetailAndSources() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment list = SignedIn.open(main, R.id.nav_list_reports);
		ListView rows = list.getView().findViewById(R.id.lv_report_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == 1);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_filter));
		SignedIn.forResult(main, f -> {
			SignedIn.pick(f, R.id.spinner_source, 2);
			SignedIn.pick(f, R.id.spinner_priority, 3);
			f.findViewById(R.id.button_filter_reports).performClick();
		});
		assertEquals(1, rows.getAdapter().getCount());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_search));
		Activity search = FleetSession.open(FleetSession.next());
		SignedIn.search(search, "monthly");
		ListView found = search.findViewById(R.id.lv_search_report);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Activity detail = FleetSession.open(FleetSession.next());
		FleetSession.await(() -> SignedIn.texts(detail.getWindow().getDecorView()).contains("Acme monthly"));
		detail.findViewById(R.id.button_view_source).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView sources = detail.findViewById(R.id.lv_source_group_list);
		assertEquals(3, sources.getAdapter().getCount());
	}

	/** A session the server no longer knows: the reports list sends the user back to login. */
	@Test
	public void reportsAfterTheSessionExpiredLeadBackToLogin() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		AppPreferences.setKfsCookies(main, new HashSet<>(Set.of("KFSSESSION=expired")));
		SignedIn.open(main, R.id.nav_list_reports);
		boolean[] login = new boolean[1];
		FleetSession.await(() -> {
			Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
			login[0] |= started != null && LoginActivity.class.getName().equals(started.getComponent().getClassName());
			return login[0];
		});
	}

	@Test
	public void filtersThatMatchNothingLeaveTheListsEmpty() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment notifications = SignedIn.open(main, R.id.nav_notifications);
		ListView rows = notifications.getView().findViewById(R.id.lv_notif_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == 2);
		notifications.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_filter));
		SignedIn.forResult(main, f -> {
			SignedIn.pick(f, R.id.spinner_notification_type, 3);
			f.findViewById(R.id.button_filter).performClick();
		});
		assertEquals(0, rows.getAdapter().getCount());

		Fragment reports = SignedIn.open(main, R.id.nav_list_reports);
		ListView reportRows = reports.getView().findViewById(R.id.lv_report_list);
		FleetSession.await(() -> reportRows.getAdapter().getCount() == 1);
		reports.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notif_filter));
		SignedIn.forResult(main, f -> {
			SignedIn.pick(f, R.id.spinner_source, 1);
			f.findViewById(R.id.button_filter_reports).performClick();
		});
		assertEquals(0, reportRows.getAdapter().getCount());
	}
}
