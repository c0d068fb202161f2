package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.DeviceInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A device's other details, shown on the More details tab and edited from its button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsEditTest extends SignedIn {
	/** The device screen as the device list opens it, on its More details tab. */
	private Activity moreDetails(String user, String password) throws Exception {
		SignedIn.as(server, user, password);
		Intent open = new Intent(FleetSession.app, DeviceInformationActivity.class).putExtra("KEY_ID", "d1").putExtra("KEY_NAME", "Acme-Front");
		Activity info = Robolectric.buildActivity(DeviceInformationActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TabLayout tabs = info.findViewById(R.id.tabs);
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	@Test
	public void editedLocationReachesTheServerAndIsShownAgain() throws Exception {
		Activity info = moreDetails("admin", "Admin2024x");
		TextView location = info.findViewById(R.id.location);
		String before = SignedIn.find(server, "devices", "deviceId", "d1").getAsJsonObject("other").get("location").getAsString();
		FleetSession.await(() -> before.equals(location.getText().toString()));

		info.findViewById(R.id.fab).performClick();
		SignedIn.forResult(info, edit -> {
			assertEquals(before, ((TextView) edit.findViewById(R.id.location)).getText().toString());
			((TextView) edit.findViewById(R.id.location)).setText("Room 42");
			edit.onOptionsItemSelected(new RoboMenuItem(R.id.id_save));
			FleetSession.await(edit::isFinishing);
		});
		FleetSession.await(() -> "Room 42".equals(location.getText().toString()));
		assertEquals("Room 42", SignedIn.find(server, "devices", "deviceId", "d1").getAsJsonObject("other").get("location").getAsString());
	}

	@Test
	public void customersSeeNoCustomFields() throws Exception {
		Activity info = moreDetails("customer", "Customer2024x");
		assertEquals(View.GONE, info.findViewById(R.id.custom_field_1_value).getVisibility());
	}
}
