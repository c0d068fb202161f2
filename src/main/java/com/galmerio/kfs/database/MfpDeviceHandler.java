/*
 * Keeps BugReport records for devices in tbl_mfp_device, one row per SERIAL. Each device also has
 * a file at the path held in its contact info, which stores its attachment bytes. The readers
 * rebuild each object from column positions in cursorToDevice and then load that file; a record
 * whose file is missing is purged. Purging removes the row, the file's folder, the device's queued
 * data, its submission logs and its tasks. All public database access synchronizes on the
 * singleton, and Java monitors are reentrant, so a reader can call deleteDeviceData while it still
 * holds the lock.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.log.AccessLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class MfpDeviceHandler extends AgentDatabaseHelper {
	
	/**
	 * The singleton also serves as the lock that serializes database access across these methods.
	 */
	private static MfpDeviceHandler instance;
	private Context context2;
	
	private MfpDeviceHandler(Context context) {
		super(context);
		context2 = context;
	}
	
	public static MfpDeviceHandler getInstance(Context context) {		
		if (instance == null) {
			instance = new MfpDeviceHandler(context);
		}
		return instance;
	}
	
	/**
	 * Saves the device as an insert or an update keyed by serial. A null device does nothing.
	 */
	public void saveDevice(BugReport mfpDevice) {
		synchronized (instance) {
			if (mfpDevice != null) {
			
				String serial = mfpDevice.getUserName();
				String appVersion = mfpDevice.getAppVersion();
				
				try {
					SQLiteDatabase db = getReadableDatabase();
					if (db != null) {
						
						String selection = "SERIAL=?";
					
						// An empty config path is given the default from getDeviceConfigPath, so
						// serial ABC gets <base>/ABC/ABC.xml.
						if (mfpDevice.getContactInfo().equals("")) {							
							mfpDevice.setContactInfo(getDeviceConfigPath(serial));
						}
						if (mfpDevice.getScreenshotPath().equals(""))
						{
							mfpDevice.setScreenshotPath(getSettingFilesPath(serial, appVersion));
						}
						Log.d("set mfp", "serial: " + mfpDevice.getUserName() + " stat: " + mfpDevice.getReportId());
						
						// The BugReport fields go into columns whose names do not match them.
						// cursorToDevice reads them back by position 0 to 17 in this same order,
						// so the two lists must stay aligned with the table's column order.
						ContentValues cv = new ContentValues();
						cv.put("SERIAL", serial);
						cv.put("HOST", mfpDevice.getDeviceModel());
						cv.put("BLUETOOTH_NAME", mfpDevice.getTitle());
						cv.put("CONNECTION_URL", mfpDevice.getDescription());
						cv.put("DEVICE_INFO_URL", mfpDevice.getContactInfo());
						// ContentValues stores a Boolean as 1 or 0, and cursorToDevice reads 1
						// back as true.
						cv.put("REGISTRATION_STATUS", mfpDevice.isAttachScreenshot());
						cv.put("CONNECTION_STATUS", mfpDevice.isAnonymous());
						// The enum constant's name is stored and later parsed with valueOf.
						// Renaming a constant would make older rows throw IllegalArgumentException
						// when they are read.
						cv.put("VISIBILITY", mfpDevice.getConnectionType().name());
						cv.put("SENDING_STATUS", mfpDevice.getReportId());
						cv.put("ERROR_MESSAGE", mfpDevice.getRetryCount());
						cv.put("ABSOLUTE_NAME", mfpDevice.getAppVersion());
						cv.put("TIMESTAMP", mfpDevice.getLogPath());
						cv.put("DEVICE_MMODE_CONFIG_URL", mfpDevice.getScreenshotPath());
						cv.put("PRODUCT_NAME", mfpDevice.getOsVersion());
						cv.put("UPLOAD_DEVICE_CONSUMABLES_STATUS", mfpDevice.getFileSize());
						cv.put("LAST_UPDATED_CONSUMABLES", mfpDevice.getFilePath());
						cv.put("UPLOAD_DEVICE_COUNTERS_STATUS", mfpDevice.getPriority());
						cv.put("LAST_UPDATED_COUNTERS", mfpDevice.getDateTime());	
						
						int numDevices = countDevices(db, serial);
						
						// An update is done only when exactly one row exists. With zero rows, or
						// more than one, a new row is inserted.
						if (numDevices == 1) {// if already exists
							//update at selection
							db.update("tbl_mfp_device", cv, selection, new String[] {String.valueOf(serial)});				
						} else {
							db.insert("tbl_mfp_device", null, cv);
							// The attachment file is written only on insert, so an update leaves
							// the existing file as it is.
							FileHandler.writeFile(context2, mfpDevice.getContactInfo(), mfpDevice.getAttachment());
						}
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
	 * Returns every device whose file can be read. A device whose file is missing is purged; one
	 * with any other I/O error is only logged and left out.
	 */
	public Vector<BugReport> getAllDevices() {
		
		Vector<BugReport> result = new Vector<BugReport>();
		
		synchronized (instance) {
			
			SQLiteDatabase db = getReadableDatabase();
			if (db != null) {
				Cursor c = db.query("tbl_mfp_device", null, null, null, null, null, null);
				while (c.moveToNext()) {			
					BugReport mfpDevice = cursorToDevice(c);
					try {
						mfpDevice.setAttachment(FileHandler.readFile(context2, mfpDevice.getContactInfo()));
						result.addElement(mfpDevice);
					} catch (FileNotFoundException e) {
						deleteDeviceData(mfpDevice); //invalid device data.
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getAllMFPDevices: " + e.getMessage(), "ERROR: ");
					} catch (IOException e) {
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getAllMFPDevices: " + e.getMessage(), "ERROR: ");
					}					
	
				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		return result;
	}
	
	/**
	 * Returns the first row for the serial with its attachment loaded. It returns null when serial
	 * is null, no row matches, or the file cannot be read.
	 */
	public BugReport getDeviceBySerial(String serial) {		
		
		BugReport mfpDevice = null;
		
		if (serial != null) {
		
			synchronized (instance) {
			
				SQLiteDatabase db = getReadableDatabase();
				if (db != null) {
					String selection = "SERIAL=?";
					Cursor c = db.query("tbl_mfp_device", null, selection, new String[] {serial}, null, null, null);
					if (c.moveToFirst()) {
						BugReport device = cursorToDevice(c);
						try {
							device.setAttachment(FileHandler.readFile(context2, device.getContactInfo()));
							mfpDevice = device;
						} catch (FileNotFoundException e) {
							deleteDeviceData(device); //invalid device data.
							AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDevice: " + e.getMessage(), "ERROR: ");
						} catch (IOException e) {
							AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDevice: " + e.getMessage(), "ERROR: ");
						}
					}
					c.close();
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}	
		}
		return mfpDevice;
	}
	
	public void removeDevice(BugReport mfpDevice) {		
		synchronized (instance) {
			deleteDeviceData(mfpDevice);
		}
	}
	
	/**
	 * Deletes the row and the folder that holds the config file. It then clears the device's queue
	 * data and submission logs by serial, and its tasks by the device id that XmlMessageCodec
	 * derives.
	 */
	private void deleteDeviceData(BugReport mfpDevice) {
		if (mfpDevice != null) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				if (db != null) {
					String selection = "SERIAL=?";				
					
					//delete the device record.
					db.delete("tbl_mfp_device", selection, new String[] {String.valueOf(mfpDevice.getUserName())});
					//remove the folder holding the contact info file.
					FileHandler.deleteRecursively(new File(mfpDevice.getContactInfo()).getParent());
					
					QueueDataStore.getInstance(context2).removeQueueDataBySerial(mfpDevice.getUserName());
					SubmissionLogHandler.getInstance(context2).deleteLogsBySerial(mfpDevice.getUserName());
					
					String deviceId = XmlMessageCodec.getDeviceId(mfpDevice);
					TaskStore.getInstance(context2).deleteTasksByDevice(deviceId);
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}
			catch (SQLiteException s) {
				AccessLogger.getInstance().logServer(s.getClass().getName() + ": " + s.getMessage(), "ERROR: ");
			}
		}
	}
	
	//Per device data files are stored under the base path.
	public String getDeviceConfigPath(String serial) {
		// For example, serial ABC gives <base>/ABC/ABC.xml, one folder per serial, which
		// deleteDeviceData removes whole.
		return FileHandler.getBasePath(context2) + '/' + serial + '/' + serial + ".xml";
	}
	
	public String getSettingFilesPath(String serial, String absoluteName) {
		// Built from the base path and absoluteName, with the doubled slashes kept as written,
		// giving <base>//setting_files//<absoluteName>/.
		return FileHandler.getBasePath(context2) + "//setting_files//" + absoluteName + '/';
	}
	
	//number of rows stored for this serial.
	private int countDevices(SQLiteDatabase db, String serial) {
		int count = 0;
		if (db != null) {
			String selection = "SERIAL=?";
			Cursor c = db.query("tbl_mfp_device", new String[] {"SERIAL"}, selection, new String[] {String.valueOf(serial)}, null, null, null);
			count = c.getCount();
			c.close();
		} else {
			AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
		}
		return count;
	}

	/**
	 * A null cursor gives a BugReport with default fields.
	 */
	private BugReport cursorToDevice(Cursor c) {

		BugReport mfpDevice = new BugReport();
		if (c != null) {	
			mfpDevice.setUserName(c.getString(0)); 
			mfpDevice.setDeviceModel(c.getString(1));
			mfpDevice.setTitle(c.getString(2));
			mfpDevice.setDescription(c.getString(3));
			mfpDevice.setContactInfo(c.getString(4));
			int auto = c.getInt(5);
			// The value 1, which is what a stored true becomes, and 1000 both count as true; any
			// other value is false.
			mfpDevice.setAttachScreenshot(auto == 1000 || auto == 1);
			int pair = c.getInt(6);
			mfpDevice.setAnonymous(pair == 100 || pair == 1);
			mfpDevice.setConnectionType(BugReport.ConnectionType.valueOf(c.getString(7)));
			mfpDevice.setReportId(c.getInt(8));
			mfpDevice.setRetryCount(c.getInt(9));
			mfpDevice.setAppVersion(c.getString(10));
			mfpDevice.setLogPath(c.getString(11));
			mfpDevice.setScreenshotPath(c.getString(12));
			mfpDevice.setOsVersion(c.getString(13));
			mfpDevice.setFileSize(c.getInt(14));
			mfpDevice.setFilePath(c.getString(15));
			mfpDevice.setPriority(c.getInt(16));
			mfpDevice.setDateTime(c.getString(17));
		}	
		
		return mfpDevice;
	}
	
	/**
	 * Uses the same substring search, so it also loads files and may purge devices whose file is
	 * missing.
	 */
	public boolean hasDevice(String absoluteName) {
		return !getDevicesByAbsoluteName(absoluteName).isEmpty();
	}
	
	public Vector<BugReport> getDevicesByAbsoluteName(String absoluteName) {
		
		android.util.Log.e("MFPHandler", "getMFPDeviceByAbsoluteName model name: " + absoluteName);
		
		Vector<BugReport> result = new Vector<BugReport>();
		
		synchronized (instance) {
			
			SQLiteDatabase db = getReadableDatabase();
			if (db != null) {
				// LIKE with % on both sides matches absoluteName anywhere in the column. In SQLite
				// this ignores case for ASCII, and any % or _ inside absoluteName acts as a
				// wildcard.
				String selection = "ABSOLUTE_NAME LIKE ?";
				Cursor c = db.query("tbl_mfp_device", null, selection, new String[] {"%" + absoluteName + "%"}, null, null, null);
				while (c.moveToNext()) {	
					BugReport mfpDevice = cursorToDevice(c);
					try {
						mfpDevice.setAttachment(FileHandler.readFile(context2, mfpDevice.getContactInfo()));
						result.addElement(mfpDevice);
					} catch (FileNotFoundException e) {
						deleteDeviceData(mfpDevice); //invalid device data.
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDeviceByAbsoluteName: " + e.getMessage(), "ERROR: ");
					} catch (IOException e) {
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDeviceByAbsoluteName: " + e.getMessage(), "ERROR: ");
					}					

				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		return result;
	}
	
	public Vector<BugReport> getBluetoothDevices() {
		
		Vector<BugReport> result = new Vector<BugReport>();
		
		synchronized (instance) {
			
			SQLiteDatabase db = getReadableDatabase();
			if (db != null) {
				// BLUETOOTH_NAME holds the report's title, so only devices with a non-empty title
				// are returned.
				String selection = "BLUETOOTH_NAME IS NOT NULL AND BLUETOOTH_NAME != ''";
				Cursor c = db.query("tbl_mfp_device", null, selection, null, null, null, null);
				while (c.moveToNext()) {	
					BugReport mfpDevice = cursorToDevice(c);
					try {
						mfpDevice.setAttachment(FileHandler.readFile(context2, mfpDevice.getContactInfo()));
						result.addElement(mfpDevice);
					} catch (FileNotFoundException e) {
						deleteDeviceData(mfpDevice); //invalid device data.
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDeviceByAbsoluteName: " + e.getMessage(), "ERROR: ");
					} catch (IOException e) {
						AccessLogger.getInstance().logServer("MFPDeviceHandler.getMFPDeviceByAbsoluteName: " + e.getMessage(), "ERROR: ");
					}					

				}
				c.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
		}
		return result;
	}

}
