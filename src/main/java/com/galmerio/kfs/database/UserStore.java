/*
 * Stores a single user's credentials in tbl_user through a process-wide singleton, encrypting the
 * password with the Encryption object given when the singleton was first created. saveUser
 * encrypts the password and writes the row. getUser reads the first row back through cursorToUser,
 * which decrypts it, and deleteUser removes rows by user name. Each of the three locks on the
 * singleton instance.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.log.AccessLogger;

public class UserStore extends AgentDatabaseHelper {

	private static UserStore instance;
	/**
	 * Used in both directions, encrypt in saveUser and decrypt in cursorToUser, so stored
	 * passwords can only be read back with matching keys.
	 */
	private Encryption cipher;

	private UserStore(Context context, Encryption cryptoProxy) {
		super(context);
		cipher = cryptoProxy;
	}

	/**
	 * Context and cryptoProxy are used only by the first call; later calls get that instance
	 * unchanged.
	 */
	public static UserStore getInstance(Context context, Encryption cryptoProxy) {
		if (instance == null) {
			instance = new UserStore(context, cryptoProxy);
		}
		return instance;
	}

    public void saveUser(SeparatedPair user) {
		if (user != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {			
						ContentValues values = new ContentValues();
						// USERNAME holds getPair(), which cursorToUser reads back with parsePair.
						values.put("USERNAME", user.getPair());
						values.put("PASSWORD", cipher.encrypt(user.getLabel()));
						values.put("SESSION", user.getTimeoutMillis());
						values.put("PASSWORD_EXPIRY", user.getStartTime());
						// With exactly one row, that row is overwritten in place. With none or
						// with several, a new row is inserted.
						if (countUsers(db) == 1) {
							db.update(
									"tbl_user",
									values,
									null,
									null);
						} else {
							db.insert(
									"tbl_user",
									null,
									values);
						}
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}

	public SeparatedPair getUser() {
		SeparatedPair user = null;
		synchronized (instance) {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {
				Cursor c = db.query(
					"tbl_user",
					null,
					null,
					null,
					null,
					null,
					null);
				if (c.moveToFirst()) {
					user = cursorToUser(c);
				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		return user;
	}

	
	/**
	 * user must not be null, because its pair supplies the USERNAME to delete.
	 */
	public void deleteUser(SeparatedPair user)  {
		synchronized (instance) {
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db != null) {
					String selectId = "USERNAME=?";
					db.delete(
							"tbl_user", 
							selectId,
							new String[] { String.valueOf(user.getPair()) });
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			} catch (SQLiteException se ) {
				AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
			}
		}
	}
	
	private SeparatedPair cursorToUser(Cursor cursor) {
		// A SeparatedPair is returned even for a null cursor, with its fields left unset.
		SeparatedPair user = new SeparatedPair();
		if (cursor != null) { 
			user.parsePair(cursor.getString(0));
	        // The PASSWORD column is read as a blob and decrypted, and new String rebuilds the
	        // label using the platform default charset.
	        byte[] decryptedPassword = cipher.decrypt(cursor.getBlob(1));
			user.setLabel(new String(decryptedPassword));
			user.setTimeoutMillis(cursor.getString(2));
			user.setStartTime(cursor.getString(3));
		}
		return user;
	}
	
	/**
	 * Counts all rows in tbl_user so that saveUser can choose between update and insert.
	 */
	private int countUsers(SQLiteDatabase db) {
		int retn = 0;
		if (db != null) {
			Cursor c = db.query(
					"tbl_user",
					new String[] { "USERNAME" },
					null,
					null,
					null,
					null,
					null);
			retn = c.getCount();
			c.close();
		} else {
			AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
		}
		return retn;
	}
}
