package com.galmerio.kfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.client.FleetSession;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as the host, creates KFSApplication and the launcher with the stand-in server running on
 * this machine, and prints the visible texts of each screen. Run: see README ("Start").
 * With -Dkfs.user and -Dkfs.password it types the stand-in's address, the user and the password into the login
 * screen, as a user would, signs in, and prints the screens that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		FleetSession.start();
		Activity screen = show(Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get());
		String user = System.getProperty("kfs.user");
		for (int step = 0; step < 5; step++) {
			if (user != null && screen instanceof LoginActivity) {
				Spinner region = screen.findViewById(R.id.spinner_region);
				region.setSelection(region.getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
				((EditText) screen.findViewById(R.id.editTextServerUrl)).setText(server.baseUrl());
				((EditText) screen.findViewById(R.id.editTextUserName)).setText(user);
				((EditText) screen.findViewById(R.id.editTextPassword)).setText(System.getProperty("kfs.password", ""));
				screen.findViewById(R.id.buttonLogin).performClick();
				user = null;
				show(screen);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				break;
			}
			screen = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		}
		server.stop();
	}

	private static Activity show(Activity activity) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		System.out.println(out);
		return activity;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
