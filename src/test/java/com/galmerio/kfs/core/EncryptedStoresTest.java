package com.galmerio.kfs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;

import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local stores: the refresh token and the user's password are kept AES-encrypted in MOBILE_AGENT. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedStoresTest {

	@Test
	public void tokenAndPasswordRoundTripEncrypted() throws Exception {
		Context ctx = CoreTestSupport.start();
		byte[] key = KeyDatabase.getInstance(ctx).getKey();
		assertArrayEquals(key, KeyDatabase.getInstance(ctx).getKey());
		Encryption enc = new Encryption(key);

		ServerConfig sc = new ServerConfig();
		sc.setDeviceId("AGENT-1");
		sc.setServerUrl("http://127.0.0.1:8080/");
		sc.setServerName("refresh-123");
		ConnectionDataDatabase cdd = ConnectionDataDatabase.getInstance(ctx, enc);
		cdd.save(sc);
		SeparatedPair user = new SeparatedPair();
		user.setPair("alice", "CODE7");
		user.setLabel("s3cret");
		UserStore.getInstance(ctx, enc).saveUser(user);

		ServerConfig back = cdd.load();
		assertEquals("mobile-AGENT-1", back.getDeviceId());
		assertEquals("http://127.0.0.1:8080/", back.getServerUrl());
		assertEquals("refresh-123", back.getServerName());
		SeparatedPair u = UserStore.getInstance(ctx, enc).getUser();
		assertEquals("alice:CODE7", u.getPair());
		assertEquals("s3cret", u.getLabel());

		Cursor c = cdd.getReadableDatabase().rawQuery("SELECT TOKEN FROM tbl_connection_data", null);
		c.moveToFirst();
		assertFalse(Arrays.equals("refresh-123".getBytes(), c.getBlob(0)));
		c.close();
	}
}
