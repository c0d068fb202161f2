package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.ui.screens.ChangeUserPasswordScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.UserLoginScreen;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agent's sign-in screen signs in and registers the agent; password expiring, new password required, expired. */
@RunWith(RobolectricTestRunner.class)
public class AgentLoginTest extends AgentScreens {

	private UserLoginScreen signIn(String user, String password, String code) throws Exception {
		UserLoginScreen login = AgentScreens.launch(UserLoginScreen.class, new Intent());
		AgentScreens.type(login, R.id.txtUrl, AgentScreens.server.baseUrl());
		AgentScreens.type(login, R.id.txtUsername, user);
		AgentScreens.type(login, R.id.txtPassword, password);
		AgentScreens.type(login, R.id.txtAccessCode, code);
		login.findViewById(R.id.btnRegister).performClick();
		return login;
	}

	private String text(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void signInRegistersTheAgentAndOpensTheMainScreen() throws Exception {
		UserLoginScreen login = signIn("admin", "Admin2024x", "HQ1000");
		AgentScreens.started(NavDrawerMainActivity.class);
		assertTrue(login.isFinishing());
		assertTrue(SessionHelper.hasStoredToken());
		String agent = AgentDatabase.getInstance(login).load().getDeviceId();
		assertTrue(AgentScreens.server.state().getAsJsonObject("agents").has(agent));
	}

	/** 708: the expiring dialog with the date; "Change" leads through a new password to the main screen. */
	@Test
	public void expiringPasswordIsChangedOnTheWayIn() throws Exception {
		signIn("service", "Service2024x", "DN2000");
		long expiry = AgentScreens.server.state().getAsJsonArray("users").get(1).getAsJsonObject().get("passwordExpiresAt").getAsLong();
		String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(expiry * 1000));
		AgentScreens.dialog(text(R.string.PASSWORD_EXPIRING, date)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ChangeUserPasswordScreen change = AgentScreens.launch(ChangeUserPasswordScreen.class, AgentScreens.started(ChangeUserPasswordScreen.class));
		AgentScreens.type(change, R.id.edit_text_old_pwd, "Service2024x");
		AgentScreens.type(change, R.id.edit_text_new_pwd, "Service2025y");
		AgentScreens.type(change, R.id.edit_text_confirm_pwd, "Service2025y");
		change.findViewById(R.id.button_change_pwd).performClick();
		AgentScreens.started(NavDrawerMainActivity.class);
		assertEquals("Service2025y", AgentScreens.server.state().getAsJsonArray("users").get(1).getAsJsonObject().get("password").getAsString());
	}

	/** 706 sends the user to the new-password screen; 704 with the stored expiry passed shows "expired" and drops the session. */
	@Test
	public void newPasswordRequiredAndExpiredPassword() throws Exception {
		signIn("newbie", "Temp0001x", "AC3000");
		AgentScreens.dialog(text(R.string.USER_LOGIN_NEW_PASSWORD_REQUIRED)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AgentScreens.started(ChangeUserPasswordScreen.class);

		AgentScreens.signedIn("admin", "Admin2024x", "HQ1000");
		Encryption enc = new Encryption(KeyDatabase.getInstance(AppState.appContext).getKey());
		SeparatedPair user = UserStore.getInstance(AppState.appContext, enc).getUser();
		user.setStartTime(String.valueOf(System.currentTimeMillis() - 1000));
		UserStore.getInstance(AppState.appContext, enc).saveUser(user);
		signIn("admin", "wrong", "HQ1000");
		assertNotNull(AgentScreens.dialog(text(R.string.PASSWORD_EXPIRED)));
		assertFalse(SessionHelper.hasStoredToken());
	}
}
