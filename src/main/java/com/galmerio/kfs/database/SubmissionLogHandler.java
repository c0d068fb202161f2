/*
 * Records AppVersion entries as rows in tbl_log_submission and lists or deletes them by the SERIAL
 * column, which holds the entry's name. Every database call synchronizes on the singleton.
 * MfpDeviceHandler calls deleteLogsBySerial when it purges a device.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.model.AppVersion;
import com.galmerio.kfs.log.AccessLogger;

import java.util.Vector;

public class SubmissionLogHandler extends AgentDatabaseHelper {

	private static SubmissionLogHandler instance;

	private SubmissionLogHandler(Context context) {
		super(context);
	}
	
	public static SubmissionLogHandler getInstance(Context context) {		
		if (instance == null) {
			instance = new SubmissionLogHandler(context);
		}
		return instance;
	}
	
	/**
	 * Each call inserts a new row, so repeated entries are all kept. A null version is ignored.
	 */
	public void addLog(AppVersion version) {
		if (version != null) {
			AccessLogger.getInstance().logServer(" " + version.getVersion(), "DEBUG: ");
			synchronized (instance) {
				try {
					SQLiteDatabase db = getReadableDatabase();
					if (db != null) {
						ContentValues cv = new ContentValues();
						// The name goes to SERIAL, the version string to UPLOAD_URL, and the major
						// and minor numbers to TYPE and FORMAT. getLogsBySerial reads them back by
						// position 0 to 3 in this order.
						cv.put("SERIAL", version.getName());
						cv.put("UPLOAD_URL", version.getVersion());
						cv.put("TYPE", version.getMajorVersion());
						cv.put("FORMAT", version.getMinorVersion());

						db.insert("tbl_log_submission", null, cv);
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				}
				catch (SQLiteException e) {
					AccessLogger.getInstance().logServer(e.getClass().getName() + ": " + e.getMessage(), "ERROR: ");
				}
			}
		}
	}

	/**
	 * Returns the rows for the serial in query order. A null serial, or no matching rows, gives an
	 * empty vector.
	 */
	public Vector<AppVersion> getLogsBySerial(String serial) {
		Vector<AppVersion> logs = new Vector<AppVersion>();
		if (serial != null) {
			String selection = "SERIAL=?";
			synchronized (instance) {				
				SQLiteDatabase db = getReadableDatabase();
				if (db != null) {
					Cursor c = db.query("tbl_log_submission", null, selection, new String[] {serial}, null, null, null);
					while (c.moveToNext()) {
						AppVersion version = new AppVersion();
						version.setName(c.getString(0));
						version.setVersion(c.getString(1));
						version.setMajorVersion(c.getInt(2));
						version.setMinorVersion(c.getInt(3));
						logs.add(version);
						AccessLogger.getInstance().logServer(
								version.getVersion(), "DEBUG: ");
					}
					c.close();
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}
		}
		
		return logs;
	}
	
	public void deleteLogsBySerial(String serial) {
		if (serial != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = getReadableDatabase();
					if (db != null) {
						// Removes every row for the serial, and a serial with no rows is simply a
						// no-op.
						db.delete("tbl_log_submission", "SERIAL=?", new String[] {serial});
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				}
				catch (SQLiteException e) {
					AccessLogger.getInstance().logServer(e.getClass().getName() + ": " + e.getMessage(), "ERROR: ");
				}
			}
		}
	}

}
