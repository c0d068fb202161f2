package com.galmerio.kfs.client;

import static com.galmerio.kfs.client.FleetSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.ui.activities.GroupDetailsActivity;
import com.galmerio.kfs.client.ui.activities.SearchGroupActivity;
import com.galmerio.kfs.client.ui.activities.SubGroupActivity;
import com.galmerio.kfs.client.ui.activities.ViewUserPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Groups (tree, sub-groups, search) and a group's details and permissions. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends FleetSession {
	private static String label(Adapter rows, int i) {
		return ((GroupNode) rows.getItem(i)).getLabel();
	}

	@Test
	public void groupTreeOpensSubGroups() throws Exception {
		Activity main = open(signedIn(server, "admin", "Admin2024x"));
		Adapter top = rows(main, R.id.lv_group_list);
		assertEquals("Galmerio HQ", label(top, 0));

		((ListView) main.findViewById(R.id.lv_group_list)).performItemClick(null, 0, 0);
		Intent sub = next();
		assertEquals(SubGroupActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("Dealer North", label(rows(open(sub), R.id.lv_group_list), 0));
	}

	@Test
	public void searchFindsGroupsByNameOrNothing() throws Exception {
		rows(open(signedIn(server, "admin", "Admin2024x")), R.id.lv_group_list); // the Groups screen keeps the tree searched
		Activity searchScreen = Robolectric.buildActivity(SearchGroupActivity.class).setup().get();
		search(searchScreen, "acme");
		Adapter found = rows(searchScreen, R.id.id_lv_search_group);
		assertEquals(1, found.getCount());
		assertEquals("Acme", label(found, 0));

		search(searchScreen, "no such group");
		assertEquals(0, ((ListView) searchScreen.findViewById(R.id.id_lv_search_group)).getAdapter().getCount());
		assertTrue(shows(searchScreen, app.getString(R.string.EMPTY_GROUP_SEARCH_TITLE)));
	}

	@Test
	public void groupDetailsAndItsPermissions() throws Exception {
		signedIn(server, "admin", "Admin2024x");
		GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
				new Intent(app, GroupDetailsActivity.class).putExtra("KEY_GROUP_ID", "g3")).setup().get();
		await(() -> shows(details, "Acme"));
		assertTrue(shows(details, "AC3000"));
		assertTrue(shows(details, "Bergen"));

		details.viewPermissions(null); // the layout's "Permissions" button, which has no id
		Intent permissions = next();
		assertEquals(ViewUserPermissionActivity.class.getName(), permissions.getComponent().getClassName());
		assertTrue(rows(open(permissions), R.id.lv_user_permission).getCount() > 0);

		// A group with no permissions opens an empty list.
		GroupDetailsActivity none = Robolectric.buildActivity(GroupDetailsActivity.class,
				new Intent(app, GroupDetailsActivity.class).putExtra("KEY_GROUP_ID", "g4")).setup().get();
		await(() -> shows(none, "BD4000"));
		none.viewPermissions(null);
		ListView empty = open(next()).findViewById(R.id.lv_user_permission);
		await(() -> empty.getAdapter() != null);
		assertEquals(0, empty.getAdapter().getCount());
	}
}
