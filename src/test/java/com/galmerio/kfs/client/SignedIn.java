package com.galmerio.kfs.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.ui.activities.NavDrawerMainActivity;
import com.galmerio.kfs.stub.server.StandInServer;
import com.galmerio.kfs.util.AppPreferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/** A returning user's start: signed in through the login screen, the user and pinned group stored as the splash and group list leave them. */
public class SignedIn {
	static StandInServer server;

	/** For the job tests that extend this: one stand-in server for the whole test class. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static NavDrawerMainActivity drawer(StandInServer server, String user, String password) throws Exception {
		as(server, user, password);
		NavDrawerMainActivity main = Robolectric.buildActivity(NavDrawerMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void as(StandInServer server, String user, String password) throws Exception {
		FleetSession.start();
		FleetSession.typeAndSignIn(server, user, password);
		FleetSession.next();
		JsonObject u = find(server, "users", "userId", user).deepCopy();
		u.remove("password");
		JsonObject body = new JsonObject();
		body.add("user", u);
		AppPreferences.setKfsUser(FleetSession.app, body.toString());
		GroupNode pinned = new GroupNode();
		pinned.setKey("g3");
		pinned.setLabel("Acme");
		GroupPrefs.getInstance().saveGroup(FleetSession.app, pinned);
		AppPreferences.setFirstBoot(FleetSession.app, false);
	}

	/** A drawer tap, then the fragment it swaps in. */
	static Fragment open(NavDrawerMainActivity main, int item) {
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	public static JsonObject find(StandInServer server, String list, String key, String id) {
		for (JsonElement e : server.state().getAsJsonArray(list)) {
			if (id.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
		}
		return null;
	}

	interface Step {
		void on(Activity screen) throws Exception;
	}

	/** Opens the screen the host started for a result, lets the action run on it, and hands its result back to the host. */
	static void forResult(Activity host, Step action) throws Exception {
		Intent started = FleetSession.next();
		Activity screen = FleetSession.open(started);
		action.on(screen);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a spinner entry as a tap would. */
	static void pick(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The search icon tapped, the query typed and submitted. */
	static void search(Activity screen, String query) {
		screen.findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FleetSession.find(screen.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** All visible texts under a view, joined by newlines. */
	static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
