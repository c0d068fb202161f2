package com.galmerio.kfs.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** The fleet client's jobs start from a signed-in session against the stand-in server; this signs in as the user would. */
public class FleetSession {
	static Application app;
	static StandInServer server;

	/** For the job tests that extend this: a fresh session and stand-in server for each test. */
	@Before
	public void startSessionAndServer() throws Exception {
		start();
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	public static Application start() {
		app = RuntimeEnvironment.getApplication();
		AppState.appContext = app;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApiClient.clearInstance();
		shadowOf(app).grantPermissions(AppState.requiredPermissions);
		androidRetrofit();
		return app;
	}

	/** Retrofit answers on the main thread only on its Android platform, which it picks once by the VM name. */
	private static void androidRetrofit() {
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			Class.forName("retrofit2.Platform", true, FleetSession.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	/** Runs the main looper (where Retrofit answers arrive) until the condition holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The login screen: region "Other", the stand-in's URL, user and password typed, the button pressed. */
	static LoginActivity typeAndSignIn(StandInServer server, String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner region = login.findViewById(R.id.spinner_region);
		region.setSelection(region.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.editTextServerUrl)).setText(server.baseUrl());
		((EditText) login.findViewById(R.id.editTextUserName)).setText(user);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	/** Sign-in and the splash, as the app runs them; returns the main screen's intent. */
	static Intent signedIn(StandInServer server, String user, String password) throws Exception {
		typeAndSignIn(server, user, password);
		open(next());
		return next();
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Types the query into the screen's search view (the toolbar's search action) and submits it. */
	static void search(Activity screen, String query) {
		shadowOf(Looper.getMainLooper()).idle();
		android.view.Menu menu = find(screen.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof android.support.v7.widget.SearchView) {
				menu.getItem(i).expandActionView();
				((android.support.v7.widget.SearchView) menu.getItem(i).getActionView()).setQuery(query, true);
			}
		}
	}

	static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The rows a list shows, once the server's answer has filled it. */
	static android.widget.Adapter rows(Activity screen, int list) throws InterruptedException {
		await(() -> ((android.widget.AdapterView<?>) screen.findViewById(list)).getAdapter().getCount() > 0);
		return ((android.widget.AdapterView<?>) screen.findViewById(list)).getAdapter();
	}

	/** The screen's fragment of that type, pager pages included, once it has its view. */
	static <F extends android.support.v4.app.Fragment> F fragment(android.support.v4.app.FragmentActivity screen, Class<F> type) throws InterruptedException {
		Object[] found = new Object[1];
		await(() -> (found[0] = fragment(screen.getSupportFragmentManager(), type)) != null);
		return type.cast(found[0]);
	}

	private static <F extends android.support.v4.app.Fragment> F fragment(android.support.v4.app.FragmentManager manager, Class<F> type) {
		for (android.support.v4.app.Fragment f : manager.getFragments()) {
			F found = f == null ? null : type.isInstance(f) && f.getView() != null ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The next activity the app started, or null after a few seconds. */
	static Intent next() throws InterruptedException {
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return shadowOf(app).getNextStartedActivity();
	}

	/** Whether a visible text of the screen (a snackbar included) reads so. */
	static boolean shows(Activity screen, String text) {
		return shows(screen.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
