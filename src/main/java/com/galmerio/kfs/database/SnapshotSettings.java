package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.log.AccessLogger;

import java.util.Vector;

/**
 * Interface with database table tbl_snapshot_settings
 */
public class SnapshotSettings extends AgentDatabaseHelper {
	
	private static SnapshotSettings instance = null;
	
	// Flags for combining snapshot types properly
	private final static int typeFlags[] = { 
		1, // STATUS_PAGE
		2, // SERVICE_STATUS_PAGE
		4, // NETWORK_STATUS_PAGE
		8, // MAINTENANCE_REPORT
		16, // APPLICATION_STATUS
		32, // EVENT_LOG
		64, // DEBUG_LOG
		128 }; // FAX_REPORT
	
	/**
	 * FAX_REPORT and DEBUG_LOG are left out of the defaults returned when nothing is stored.
	 */
	private final static int defaultTypes[] = {
		typeFlags[0], typeFlags[1], typeFlags[2], 
		typeFlags[3], typeFlags[4], typeFlags[5], 
	};

	/**
	 * Create instance of SnapshotSettings
	 * 
	 * @param ctx Application context
	 */
	private SnapshotSettings(Context ctx) {
		super(ctx);
	}
	/**
	 * Gets the SnapshotSettings class instance (Singleton).
	 *
	 * @param ctx Application context
	 * @return SnapshotSettings instance
	 */
	public static SnapshotSettings getInstance(Context ctx) {

        // Lazy singleton without synchronization; the first context passed is kept for the life of
        // the process.
        if (instance == null) {
            instance = new SnapshotSettings(ctx);
        }

        return instance;
    }
	
	/**
	 * Saves the settings for SnapshotAgent
	 * 
	 * @param type Snapshot type
	 * @param sendImmediately True if we should send immediately
	 */
	public void saveSettings(int type[], boolean sendImmediately) {
		
		try {
			
			if(type != null) {
				// Writes and reads lock on the shared instance, so getInstance must have run
				// before either is called.
				synchronized(instance) {
					SQLiteDatabase db = null;

					db = getReadableDatabase();
					if (db != null) {

						ContentValues contentVal = new ContentValues();
						contentVal.put("SNAPSHOT_TYPE", combineFlags(type));
						contentVal.put("SEND_IMMEDIATELY", sendImmediately);
						// The table holds one row: it is updated when one exists, otherwise
						// inserted.
						if(addProxyAndSnapshotTables(db) == 1) { // Record exists
							db.update("tbl_snapshot_settings", contentVal, null, null);
						} else{
							db.insert("tbl_snapshot_settings", null, contentVal);
						}
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				}
			}
		} catch(SQLiteException sqle) {
			AccessLogger.getInstance().logServer(sqle.getClass().getName() + ": " + sqle.getMessage(), "ERROR: ");
		}
	}	
	
	/**
	 * Returns the snapshot types set by user
	 * 
	 * @return Array of integer of snapshot types
	 */
	public int[] getSnapshotTypes() {
		int type[] = null;
		int data[] = readSettings();
		if(data != null) {
			// Bits are peeled off from the highest flag down; for 37 this yields 32, then 4, then
			// 1.
			int flags = data[0];

			Vector<String> flagStrings = new Vector<String>(); // a vector for storing intermediate combinations and the final result

			for (int i = typeFlags.length - 1; i >= 0; i--)
			{
				// The division test is 1 only because higher bits have already been subtracted; a
				// stored value above 255 leaves 128 unset and no flags returned.
				if ((flags / typeFlags[i]) == 1)
				{
					flagStrings.addElement(Integer.toString(typeFlags[i]));
					flags = flags - typeFlags[i];
				}
			}

			int[] typesByCombination = new int[flagStrings.size()];

			for (int i = 0; i < flagStrings.size(); i++)
			{
				typesByCombination[i] = Integer.parseInt((String) flagStrings.elementAt(i));
			}
			type = typesByCombination;
		} else {
			// Default values
			type = defaultTypes;
		}
		return type;
	}
	
	/**
	 * Checks if snapshots should be sent immediately
	 * 
	 * @return True if we should send immediately, false if not
	 */
	public boolean shouldSendImmediately() {
		// With no stored settings snapshots are sent immediately by default.
		boolean shouldSend = true;
		int data[];
		data = readSettings();
		if(data != null) {
			shouldSend = (data[1] == 1);
		} 
		return shouldSend;
	}
	
	/**
	 * Reads the settings from database and returns its constraints<br/>
	 * <ul>
	 * Returned values: <br/>
	 * <li>First element: type
	 * <li>Second element: send immediately
	 * </ul>
	 * 
	 * @return Array of integer with the settings, or null if none are stored
	 */
	private int[] readSettings() {
		int data[] = null;
		synchronized(instance) {
			SQLiteDatabase db = getReadableDatabase();
			if( db != null ) {
				// Reads columns 0 and 1 by position, so the table's column order must stay
				// SNAPSHOT_TYPE, SEND_IMMEDIATELY.
				Cursor c = db.query("tbl_snapshot_settings", null, null, null, null, null, null );
				if( c.moveToFirst() ) {
					data = new int[2];
					data[0] = c.getInt(0); //Type of logs to send
					data[1] = c.getInt(1); //Manual or automatic sending
				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		return data;
	}
	
	/**
	 * Counts the entries of table snapshot settings.
	 * Returns 0 if there is no database.
	 * 
	 * @param db Database
	 * @return Number of entries
	 */
	private int addProxyAndSnapshotTables(SQLiteDatabase db) {
		
		if (db != null) {
			Cursor c = db.query("tbl_snapshot_settings",
					new String[] { "SNAPSHOT_TYPE" },
					null,
					null,
					null,
					null,
					null);
			int count = c.getCount();
			c.close();
			return count;
		} else {
			AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			return 0;
		}
	}
	
	/**
	 * Duplicate entries in type are harmless because the flags are OR-ed.
	 */
	private int combineFlags(int type[])
	{
		int flag = 0;

		if (type != null)
		{

			for (int i = 0; i < type.length; i++)
			{
				flag |= type[i];
			}

			return flag;

		}

		return 0;
	}
}
