package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Task status, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends SignedIn {
	@Test
	public void taskStatusListFilterSearchAndDetail() throws Exception {
		NavDrawerMainActivity main = SignedIn.drawer(server, "admin", "Admin2024x");
		Fragment list = SignedIn.open(main, R.id.nav_task_status);
		ListView rows = list.getView().findViewById(R.id.task_status_list);
		FleetSession.await(() -> rows.getAdapter().getCount() == 2);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_task_status_filter));
		SignedIn.forResult(main, f -> {
			SignedIn.pick(f, R.id.spinner_operation_type, 3);
			f.findViewById(R.id.button_filter).performClick();
		});
		assertEquals(1, rows.getAdapter().getCount());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		Activity search = FleetSession.open(FleetSession.next());
		SignedIn.search(search, "lobby");
		ListView found = search.findViewById(R.id.lv_search_task_status);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Activity detail = FleetSession.open(FleetSession.next());
		FleetSession.await(() -> SignedIn.texts(detail.getWindow().getDecorView()).contains("Restart lobby"));
	}
}
