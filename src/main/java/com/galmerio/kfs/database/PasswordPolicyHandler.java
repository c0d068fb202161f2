/*
 * Keeps a password policy, made of a length and an OR-combined set of randomness bits, in
 * tbl_password_policy, and decodes it for callers. savePasswordPolicy keeps at most one row by
 * updating the row when exactly one exists; loadPasswordPolicy reads the first row by column
 * position. getRandomnessFlags and getPasswordLength both call loadPasswordPolicy and take entry 0
 * and entry 1 of its result.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.log.AccessLogger;

import java.util.Vector;

public class PasswordPolicyHandler extends AgentDatabaseHelper {

	/**
	 * The randomness bits that getRandomnessFlags can report, from low to high.
	 */
	private static final int randomnessBits[] = new int[] {0x02, 0x04, 0x08, 0x10, 0x20};
	
	private static PasswordPolicyHandler instance;
	
	public PasswordPolicyHandler(Context context) {
		super(context);
	}

	/**
	 * Singleton factory method.
	 * @param context
	 * @return Instance.
	 */
	public static PasswordPolicyHandler getInstance(Context context) {		
		if (instance == null) {
			instance = new PasswordPolicyHandler(context);
		}
		return instance;
	}
	
	/**
	 * @return Vector<Integer>
	 */
	public Vector<Integer> getRandomnessFlags() {
		// loadPasswordPolicy always returns an array, and with no stored row both entries are 0,
		// so no flags are returned.
		int passwordPolicy[] = loadPasswordPolicy();
		Vector<Integer> result = new Vector<Integer>();
		if (passwordPolicy != null) {
			int policyFlags = passwordPolicy[0];
			// Walks the bits from high to low and takes each one whose quotient is exactly 1, then
			// subtracts it. For example, 0x14 (20): 20/32 is 0; 20/16 is 1, so 0x10 is taken and 4
			// is left; 4/8 is 0; 4/4 is 1, so 0x04 is taken. The result is [0x10, 0x04].
			for (int idx = randomnessBits.length - 1; idx >= 0; idx--)
			{
				int bit = randomnessBits[idx];
				if (policyFlags / bit == 1)
				{
					result.addElement(bit);
					policyFlags -= bit;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return Password length.
	 */
	public int getPasswordLength() {
		int passwordPolicy[] = loadPasswordPolicy();
		if (passwordPolicy != null) {
			return passwordPolicy[1];
		} else {
			return 0;
		}
	}
	
	/**
	 * Saves the password policy when agreement is 1, otherwise removes it.
	 * @param agreement
	 * @param passwordLength
	 * @param randomnessFlags
	 */
	public void savePasswordPolicy(int agreement, int passwordLength, int[] randomnessFlags) {
		// The call does nothing only when randomnessFlags is null and passwordLength is 0.
		if (randomnessFlags != null || passwordLength != 0) {
			synchronized (instance) {
				if (agreement == 1) {
					try {
						SQLiteDatabase db = getReadableDatabase();					
						if (db != null) {
							
							ContentValues cv = new ContentValues();
							cv.put("PASSWORD_POLICY_LENGTH", passwordLength);
							cv.put("PASSWORD_POLICY_RANDOMNESS", combineFlags(randomnessFlags)); // bitwise OR of flags.					
							
							// The update has no WHERE clause, so it rewrites the single existing
							// row. With zero rows, or more than one, a new row is inserted.
							if (addProxyAndSnapshotTables(db) == 1) {
								db.update("tbl_password_policy", cv, null, null);
							} else {
								db.insert("tbl_password_policy", null, cv);
							}
							
						} else {
							AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
						}
					}
					catch (SQLiteException s) {
						AccessLogger.getInstance().logServer(s.getClass().getName() + ": " + s.getMessage(), "ERROR: ");
					}
				} else {
					try {
						SQLiteDatabase db = getReadableDatabase();
						// The rows are deleted only when exactly one policy row exists.
						if (addProxyAndSnapshotTables(db) == 1) {
							db.delete("tbl_password_policy", null, null);
						}
					} catch (SQLiteException s) {
						AccessLogger
								.getInstance().logServer(
										s.getClass().getName() + ": "
												+ s.getMessage(), "ERROR: ");
					}
				}
			}
		}
	}
	
	/**
	 * result[0]: randomness, result[1]: password length
	 * @return int[result] 
	 */
	public int[] loadPasswordPolicy() {
		int result[] = new int[2];
		
		synchronized (instance) {
		
			SQLiteDatabase db = getReadableDatabase();					
			if (db!= null) {
				Cursor c = db.query("tbl_password_policy", null, null, null, null, null, null);
				if (c.moveToFirst()) {			
					result[0] = c.getInt(0);
					result[1] = c.getInt(1);
		            
				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		
		return result;
	}

	
	/**
	 * Returns the number of rows in tbl_password_policy, or 0 when db is null.
	 */
	private int addProxyAndSnapshotTables(SQLiteDatabase db) {
		int count = 0;
		if (db != null) {
			Cursor c = db.query("tbl_password_policy", new String[] {"PASSWORD_POLICY_LENGTH", "PASSWORD_POLICY_RANDOMNESS"}, null, null, null, null, null);
			count = c.getCount();
			c.close();
		} else {
			AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
		}
		return count;
	}
	
	/**
	 * ORs all the flags together, so {0x02, 0x08} gives 0x0A and null gives 0.
	 */
	private int combineFlags(int[] flags) {
		int result = 0x00;
		if (flags != null)
		{
			for (int idx = 0; idx < flags.length; idx++)
			{
				result |= flags[idx];
			}
		}
		
		return result;
	}
	
}
