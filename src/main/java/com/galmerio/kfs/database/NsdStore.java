/*
 * Keeps one discovered network service record in tbl_nsd_service through a process-wide singleton
 * that uses the helper's database. saveNsdService writes the record, getNsdService reads the first
 * row back into a SessionInfo, and deleteNsdService removes the row whose NSD_SERVICE_NAME matches
 * the stored one. getConnectionInfo combines that row with Wi-Fi credentials from AppPreferences
 * into a map holding an auth value, a service URL and the service name. Reads and writes lock on
 * the singleton instance.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import com.galmerio.kfs.R;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NsdStore extends AgentDatabaseHelper {

	/**
	 * Created on the first getInstance call, and the Context passed then is the one kept for the
	 * life of the process.
	 */
	private static NsdStore instance;
	private Context context;
	/**
	 * Keys of the map built by getConnectionInfo.
	 */
	private String authKey = "AUTHKEY";
	private String path = "PATH";
	private String address = "ADDRESS";
	private String serviceName = "SERVICE_NAME";

	private NsdStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Later calls return the first instance and ignore their Context argument.
	 */
	public static NsdStore getInstance(Context context) {
		if (instance == null) {
			instance = new NsdStore(context);
		}
		return instance;
	}

    public void saveNsdService(SessionInfo nsdService) {
    	Log.e("DB handling: ", "storing data");
		if (nsdService != null) {
			// Locking on the singleton keeps this update-or-insert from interleaving with
			// getNsdService, which takes the same lock.
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {			
						ContentValues values = new ContentValues();
						// Fields go to columns in the order getNsdService reads them back by
						// index: URL to NSD_SERVICE_NAME (0), token to type (1), name to IP
						// address (2), time zone to port (3), description to path (4).
						values.put("NSD_SERVICE_NAME", nsdService.getUrl());
						values.put("NSD_SERVICE_TYPE", nsdService.getToken());
						values.put("NSD_SERVICE_IP_ADDRESS", nsdService.getName());
						values.put("NSD_SERVICE_PORT", nsdService.getTimeZone());
						values.put("NSD_SERVICE_TDRS_PATH", nsdService.getDescription());
						// With exactly one existing row, that row is overwritten in place because
						// the null where clause matches all rows. With zero rows, or with more
						// than one, a new row is inserted.
						if (countServices(db) == 1) {
							db.update(
									"tbl_nsd_service",
									values,
									null,
									null);
						} else {
							db.insert(
									"tbl_nsd_service",
									null,
									values);
						}
					} else {
						AccessLogger.getInstance().logDevice("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logDevice(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}

	public SessionInfo getNsdService() {
		SessionInfo nsdService = null;
		synchronized (instance) {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {
				Cursor c = db.query(
					"tbl_nsd_service",
					null,
					null,
					null,
					null,
					null,
					null);
				// Only the first row is read. Columns are taken by index, and column 3 is read as
				// an int into the time zone field.
				if (c.moveToFirst()) {
					nsdService = new SessionInfo();
					nsdService.setUrl(c.getString(0));
					nsdService.setToken(c.getString(1));
					nsdService.setName(c.getString(2));
					nsdService.setTimeZone(c.getInt(3));
					nsdService.setDescription(c.getString(4));
				}
				c.close();
			} else {
				AccessLogger.getInstance().logDevice("Problem opening database.", "ERROR: ");
			}
		}
		return nsdService;
	}

	
	private int countServices(SQLiteDatabase db) {
		int retn = 0;
		if (db != null) {
			Cursor c = db.query(
					"tbl_nsd_service",
					new String[] { "NSD_SERVICE_NAME" },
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
	
	public void deleteNsdService()  {

		SQLiteDatabase db = this.getReadableDatabase();
		String selectId = null;
		// The stored row supplies the delete key. When nothing is stored there is nothing to
		// delete, so the method returns early.
		SessionInfo nsdService = getNsdService();
		if (nsdService != null) {
			selectId = nsdService.getUrl();
		} else return;
		if (db != null && selectId != null) {
			try {
				db.delete(
						"tbl_nsd_service", 
						"NSD_SERVICE_NAME=?",
						new String[] { selectId });
			} catch (SQLiteException se ) {
				AccessLogger.getInstance().logDevice("Delete NSD info from database: " + se.getMessage(), "ERROR: ");
			}
		} 
	}
	
	public Map<String, String> getConnectionInfo() {
		Map<String, String> connectionInfo = null;		
		SessionInfo nsdService = getNsdService();
		if (nsdService != null) {
			connectionInfo = new HashMap<String, String>();
			String encodedString = null;
			// Without stored credentials, AUTHKEY is still put into the map, with a null value.
			ArrayList<String> credentials = AppPreferences.loadWifiCredentials(context);
			if (credentials != null) {
				// Entries 0 and 1 are joined as "first:second" and Base64-encoded. For example,
				// "ab:cd" becomes "YWI6Y2Q=".
				String ssid = credentials.get(0)+":"+credentials.get(1);
				NsdStore instance = NsdStore.getInstance(context);
				encodedString = instance.encodeBase64(ssid);
			}
            int port = nsdService.getTimeZone();
            String defaultIpAddress = nsdService.getName()+":"+String.valueOf(port);
            String servicePath = context.getString(R.string.AGENT_REGISTRATION_SERVER_URL_DEFAULT)+defaultIpAddress+nsdService.getDescription();
            String id = nsdService.getUrl();
            connectionInfo.put(authKey, encodedString);
            connectionInfo.put(path, servicePath);
            connectionInfo.put(serviceName, id);
		} 
		return connectionInfo;
	}
	
	public String encodeBase64(String string) {
		String toEncode = null;
		try {
			// NO_WRAP keeps the output on a single line. On the encoding exception the method
			// returns null.
			toEncode = Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return toEncode;
	}	

}
