package com.galmerio.kfs.core;

import android.content.Context;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.QueueDataStore;
import com.galmerio.kfs.database.SubmissionLogHandler;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.log.AccessLogger;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Resets the app's static singletons, which outlive a Robolectric test, and collects network events. */
public final class CoreTestSupport {
	public static final BlockingQueue<NetworkEvent> events = new LinkedBlockingQueue<>();

	public static Context start() throws Exception {
		for (Class<?> c : new Class<?>[] {KeyDatabase.class, ConnectionDataDatabase.class, UserStore.class, AgentDatabase.class,
				MfpDeviceHandler.class, QueueDataStore.class, SubmissionLogHandler.class, TaskStore.class, AccessLogger.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AppState.appContext = RuntimeEnvironment.getApplication();
		AppState.transferService = null;
		events.clear();
		HttpInternalService.setNetConnectionListener(events::add);
		return AppState.appContext;
	}

	/**
	 * The JVM's HttpURLConnection drops the body of a 401 answer to a streamed POST (HttpRetryException), which
	 * Android's does not; so http:// goes through Android's own stack from android-all, once per JVM.
	 */
	public static void useAndroidHttp() {
		if (System.getProperty("kfs.androidHttp") == null) {
			System.setProperty("kfs.androidHttp", "on");
			URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
		}
	}

	/** The agent login screen's fields, as UserLoginScreen stores them, then its sign-in call; returns the 101 reply. */
	public static NetworkEvent signIn(String serverUrl, String user, String password, String accessCode) throws InterruptedException {
		AppState.username = serverUrl;
		AppState.password = user;
		AppState.authToken = password;
		AppState.filePath = accessCode;
		SessionHelper.authenticatePassword(AppState.appContext);
		return next();
	}

	public static NetworkEvent next() throws InterruptedException {
		return events.poll(20, TimeUnit.SECONDS);
	}
}
