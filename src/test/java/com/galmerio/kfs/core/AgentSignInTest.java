package com.galmerio.kfs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.network.HttpService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.stub.server.StandInServer;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent signs in at the management server (api/auth/token) and registers itself (api/agents/). */
@RunWith(RobolectricTestRunner.class)
public class AgentSignInTest {
	private StandInServer server;
	private Context ctx;

	@Before
	public void start() throws Exception {
		ctx = CoreTestSupport.start();
		CoreTestSupport.useAndroidHttp();
		server = StandInServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private NetworkEvent signIn(String user, String password, String accessCode) throws Exception {
		return CoreTestSupport.signIn(server.baseUrl(), user, password, accessCode);
	}

	@Test
	public void agentSignsInAndRegisters() throws Exception {
		NetworkEvent token = signIn("admin", "Admin2024x", "HQ1000");
		assertEquals(101, token.getRequestId());
		assertEquals(200, token.getStatusCode());

		SessionHelper.registerAgent(token.getMessage(), ctx);
		NetworkEvent reg = CoreTestSupport.next();
		assertEquals(103, reg.getRequestId());
		assertEquals(200, reg.getStatusCode());
		assertTrue(AgentDatabase.getInstance(ctx).load().isActive());
		assertTrue(server.state().getAsJsonObject("agents").has(AgentDatabase.getInstance(ctx).load().getDeviceId()));
	}

	/** The firmware catalogue with a lapsed session: every page request meets a 401, refreshes the token once and is retried. */
	@Test
	public void firmwareCatalogueOfTwoPagesAfterTokenRefresh() throws Exception {
		String token = signIn("admin", "Admin2024x", "HQ1000").getMessage();
		server.expireTokens();

		HttpService.getPackageList(token, 500, 0, "", "", ctx);
		NetworkEvent list = CoreTestSupport.next();
		assertEquals(112, list.getRequestId());
		assertEquals(200, list.getStatusCode());
		Vector<String> versions = new Vector<>();
		for (ClientInfo p : (Vector<ClientInfo>) list.getData()) {
			versions.add(p.getDisplayName());
		}
		assertEquals(Arrays.asList("2.0.0", "2.1.0", "1.5.0"), versions);
		assertNotEquals(token, AppState.deviceId);
	}

	@Test
	public void tokenAnswersBecomeResultCodes() throws Exception {
		// password-expiring: the token still comes, as 708, and the expiry (seconds) is kept in milliseconds
		NetworkEvent expiring = signIn("service", "Service2024x", "DN2000");
		assertEquals(708, expiring.getStatusCode());
		long expiry = server.state().getAsJsonArray("users").get(1).getAsJsonObject().get("passwordExpiresAt").getAsLong();
		Encryption enc = new Encryption(KeyDatabase.getInstance(ctx).getKey());
		assertEquals(String.valueOf(expiry * 1000), UserStore.getInstance(ctx, enc).getUser().getStartTime());

		assertEquals(703, signIn("locked", "Locked2024x", "AC3000").getStatusCode());
		assertEquals(704, signIn("admin", "wrong", "HQ1000").getStatusCode());
	}
}
