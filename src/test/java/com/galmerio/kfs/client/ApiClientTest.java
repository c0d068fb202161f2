package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.model.LoginRequest;
import com.galmerio.kfs.client.presenter.DeviceLogPresenter;
import com.galmerio.kfs.client.presenter.LoginPresenter;
import com.galmerio.kfs.client.presenter.OtherDetailsPresenter;
import com.galmerio.kfs.client.presenter.ReportDetailPresenter;
import com.galmerio.kfs.client.ui.activities.LoginActivity;
import com.galmerio.kfs.client.view.EntryDetailView;
import com.galmerio.kfs.client.view.IndexedTitleView;
import com.galmerio.kfs.client.view.ItemDetailView;
import com.galmerio.kfs.client.view.ItemPageView;
import com.galmerio.kfs.util.AppPreferences;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The kinds of call the presenters make through ApiClient2, against the stand-in fleet server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends SignedIn {
    private Application app;
    /** Calls made on the fake views, as "name" plus the first argument. */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        FleetSession.start(); // Retrofit's Android platform (main-thread answers) for every later test in this JVM
        app = RuntimeEnvironment.getApplication();
        AppState.appContext = app;
        ApiClient.clearInstance();
    }

    /** A view that records every call and answers String getters from the given values. */
    private <T> T view(Class<T> type, Map<String, String> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(new Object[]{m.getName(), a == null ? null : a[0]});
            Class<?> r = m.getReturnType();
            return r == String.class ? values.get(m.getName()) : r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
        }));
    }

    private Object argOf(String method) {
        synchronized (calls) {
            for (Object[] c : calls) {
                if (c[0].equals(method)) return c[1];
            }
        }
        return null;
    }

    /** Runs the main looper (where Retrofit delivers callbacks) until the condition holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void signIn() throws InterruptedException {
        LoginPresenter login = new LoginPresenter(view(IndexedTitleView.class, Map.of("getServerUrl", server.baseUrl())), app);
        login.login(new LoginRequest("admin", "Admin2024x"), server.baseUrl());
        await(() -> !AppPreferences.getKfsBaseUrl(app).isEmpty());
    }

    private JsonObject device(String id) {
        for (com.google.gson.JsonElement d : server.state().getAsJsonArray("devices")) {
            if (id.equals(d.getAsJsonObject().get("deviceId").getAsString())) return d.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void signInKeepsTheCookieAndAListCallSendsItBack() throws Exception {
        signIn();
        assertTrue(AppPreferences.getKfsCookies(app).iterator().next().startsWith("KFSSESSION="));

        new DeviceLogPresenter(view(ItemPageView.class, Map.of()), app).requestLogs("d1");
        await(() -> argOf("showItems") != null);
        assertEquals(device("d1").getAsJsonArray("logs").size(), ((List<?>) argOf("showItems")).size());
    }

    @Test
    public void detailShowsTheReport() throws Exception {
        signIn();
        new ReportDetailPresenter(app, view(EntryDetailView.class, Map.of()), "r1").loadReportDetails();
        await(() -> argOf("setName") != null);
        for (com.google.gson.JsonElement r : server.state().getAsJsonArray("reports")) {
            if ("r1".equals(r.getAsJsonObject().get("reportId").getAsString())) {
                assertEquals(r.getAsJsonObject().get("reportName").getAsString(), argOf("setName"));
            }
        }
    }

    @Test
    public void updateReachesTheServer() throws Exception {
        signIn();
        OtherDetailsPresenter presenter = new OtherDetailsPresenter(view(ItemDetailView.class, Map.of("getType", "Room 42")), app);
        Bundle args = new Bundle();
        args.putString("KEY_ID", "d1");
        presenter.readArguments(args);
        presenter.saveDetails();
        await(() -> "Room 42".equals(device("d1").getAsJsonObject("other").get("location").getAsString()));
    }

    @Test
    public void expiredSessionLeadsBackToLogin() throws Exception {
        signIn();
        AppPreferences.setKfsCookies(app, new HashSet<>(List.of("KFSSESSION=expired")));

        new DeviceLogPresenter(view(ItemPageView.class, Map.of()), app).requestLogs("d1");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
