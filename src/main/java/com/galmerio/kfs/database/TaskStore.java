/*
 * Persists firmware jobs in tbl_task through a process-wide singleton. Each row has two
 * identities: TASK_ID, taken from the job's device model, and LOCAL_TASK_ID, matched against its
 * menu id. storeTask and saveLocalTask write rows, the lookup methods turn rows back into
 * FirmwareJob objects through cursorToTask, and the delete methods remove rows by either id or by
 * target device. completeTaskUpdate parses a bug report's XML attachment with readVersionInfo,
 * compares the result with the job's stored settings, sets the outcome and saves through
 * saveLocalTask. The query and write methods lock on the singleton instance.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.log.AccessLogger;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TaskStore extends AgentDatabaseHelper {

	private static TaskStore instance;
	/**
	 * Row id at which saveLocalTask clears the table's AUTOINCREMENT counter.
	 */
	private final int invalidRowId;
	
	private TaskStore(Context context) {
		super(context);
		invalidRowId = 9999;
	}

	/**
	 * Later calls return the first instance and ignore their Context.
	 */
	public static TaskStore getInstance(Context context) {
		if (instance == null) {
			instance = new TaskStore(context);
		}
		return instance;
	}
	
	public void storeTask(FirmwareJob job)  {
		if (job != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {
						String selectId = "TASK_ID=?";
						ContentValues values = new ContentValues();
						// TASK_ID is the device model. The other fields go to columns in the order
						// cursorToTask reads them back; for example, the source path goes into
						// TASK_TO_VERSION and the device address into TASK_NAME.
						values.put("TASK_ID", job.getDeviceModel());
						values.put("TASK_FROM_VERSION", job.getFirmwareVersion());
						values.put("TASK_TO_VERSION", job.getSourcePath());
						values.put("TASK_NAME", job.getDeviceAddress());
						values.put("TASK_TARGET_DEVICE", job.getJobName());
						values.put("TASK_STATUS", job.getStatusCode());
						values.put("TASK_DETAIL_STATUS", job.getDescription());
						values.put("TASK_RESULT", job.getResultCode());
						values.put("TASK_DETAIL_RESULT", job.getRequestId());
						values.put("TASK_START_TIME", job.getStartTimeMillis());
						values.put("TASK_END_TIME", job.getEndTimeMillis());
						values.put("TASK_START_DATE", job.getCreatedAt());
						values.put("TASK_END_DATE", job.getResultMessage());
						// RESULT_SENDING_STATUS is not set here, so an update leaves that column
						// as it was.
						values.put("OPERATION_TYPE", job.getUpgradeMode().toString());
						// With exactly one row for this TASK_ID, that row is updated in place.
						// With none, or with duplicates, another row is inserted.
						if (countTasksById(db,job.getDeviceModel()) == 1) {
							db.update(
									"tbl_task",
									values,
									selectId,
									new String[] { String.valueOf(job.getDeviceModel()) });
						} else {
							db.insert(
									"tbl_task",
									null,
									values);
						}
						AccessLogger.getInstance().logDevice("Task added.", "INFO: ");
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}
	
	/**
	 * Stores a local task, updating the row with the same local ID or inserting a new one.
	 * @param job task to store
	 * @return the new row ID when the task was inserted, otherwise -1.
	 */
	public long saveLocalTask(FirmwareJob job)  {
		long retn = -1;
		if (job == null) return retn;
		synchronized (instance) {
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db != null) {
					String selectId = "LOCAL_TASK_ID=?";
					ContentValues values = new ContentValues();
					values.put("TASK_ID", job.getDeviceModel());
					values.put("TASK_FROM_VERSION", job.getFirmwareVersion());
					values.put("TASK_TO_VERSION", job.getSourcePath());
					values.put("TASK_NAME", job.getDeviceAddress());
					values.put("TASK_TARGET_DEVICE", job.getJobName());
					values.put("TASK_STATUS", job.getStatusCode());
					values.put("TASK_DETAIL_STATUS", job.getDescription());
					values.put("TASK_RESULT", job.getResultCode());
					values.put("TASK_DETAIL_RESULT", job.getRequestId());
					values.put("TASK_START_TIME", job.getStartTimeMillis());
					values.put("TASK_END_TIME", job.getEndTimeMillis());
					values.put("TASK_START_DATE", job.getCreatedAt());
					values.put("TASK_END_DATE", job.getResultMessage());
					values.put("OPERATION_TYPE", job.getUpgradeMode().name());
					// The result state is stored as its ordinal and the mode by name(), matching
					// how cursorToTask decodes both. Reordering either enum changes what already
					// stored rows mean.
					values.put("RESULT_SENDING_STATUS", job.getResultState().ordinal());
					// The update is tried first, keyed on LOCAL_TASK_ID from the menu id, and the
					// job is inserted only when no row was touched. retn therefore stays -1 after
					// an update, and insert also returns -1 when it fails.
					if (db.update(
							"tbl_task",
							values,
							selectId,
							new String[] { String.valueOf(job.getMenuId()) }) == 0) {
						retn = db.insert(
								"tbl_task",
								null,
								values);
					} 

					AccessLogger.getInstance().logDevice("Local task set.\nid:"+retn+
							" status:"+job.getStatusName()+" operation:"+job.getUpgradeMode().toString(), "INFO: ");
					// When an insert lands on row id 9999, the table's stored AUTOINCREMENT
					// counter is removed. SQLite then takes the next id from the largest rowid
					// still in the table, so ids start low again once the old rows are gone.
					if (retn == invalidRowId) {
						resetTaskIdSequence();
					}
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			} catch (SQLiteException se ) {
				AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
			}
		}
		return retn;
	}
	
	/**
	 * Returns the first row whose TASK_ID equals id. It returns null when id is null, when nothing
	 * matches, or when the database can't be opened.
	 */
	public FirmwareJob getTaskById(String id) {
		FirmwareJob job = null;
		if (id != null) {
			synchronized (instance) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db != null) {
					String selectId = "TASK_ID=?";
					Cursor c = db.query(
						"tbl_task",
						null,
						selectId,
						new String[] { id },
						null,
						null,
						null);
					if (c.moveToFirst()) {
						job = cursorToTask(c);
						AccessLogger.getInstance().logServer("Getting task " + job.getDeviceModel(), "INFO: ");
					}
					c.close();
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}
		}
		return job;
	}
	
	
	/**
	 * Same lookup as getTaskById but on LOCAL_TASK_ID, the column saveLocalTask keys its update
	 * on.
	 */
	public FirmwareJob getTaskByLocalId(String id) {
		FirmwareJob job = null;
		if (id != null) {
			synchronized (instance) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db != null) {
					String selectId = "LOCAL_TASK_ID=?";
					Cursor c = db.query(
						"tbl_task",
						null,
						selectId,
						new String[] { id },
						null,
						null,
						null);
					if (c.moveToFirst()) {
						job = cursorToTask(c);
						AccessLogger.getInstance().logServer("Getting task " + job.getMenuId(), "INFO: ");
					}
					c.close();
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}
		}
		return job;
	}
	
	/**
	 * TASK_TARGET_DEVICE holds the job name written by storeTask and saveLocalTask. Only the first
	 * matching row is returned.
	 */
	public FirmwareJob getTaskByTargetDevice(String id) {
		FirmwareJob job = null;
		if (id != null) {
			synchronized (instance) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db != null) {
					String selectId = "TASK_TARGET_DEVICE=?";
					Cursor c = db.query(
						"tbl_task",
						null,
						selectId,
						new String[] { id },
						null,
						null,
						null);
					if (c.moveToFirst()) {
						job = cursorToTask(c);
						AccessLogger.getInstance().logServer("Getting task " + job.getDeviceModel(), "INFO: ");
					}
					c.close();
				} else {
					AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
				}
			}
		}
		return job;
	}
	
	/**
	 * Deletes every row with this job's TASK_ID, so duplicates left by storeTask are removed
	 * together.
	 */
	public void deleteTask(FirmwareJob job)  {
		if (job != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {
						String selectId = "TASK_ID=?";
						db.delete(
								"tbl_task", 
								selectId,
								new String[] { String.valueOf(job.getDeviceModel()) });
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}
	
	/**
	 * Deletes by LOCAL_TASK_ID using the menu id, which leaves rows that share the TASK_ID but
	 * have another local id.
	 */
	public void deleteLocalTask(FirmwareJob job)  {
		if (job != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {
						String selectId = "LOCAL_TASK_ID=?";
						db.delete(
								"tbl_task", 
								selectId,
								new String[] { String.valueOf(job.getMenuId()) });
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}
	
	/**
	 * Removes all tasks whose TASK_TARGET_DEVICE equals device.
	 */
	public void deleteTasksByDevice(String device)  {
		if (device != null) {
			synchronized (instance) {
				try {
					SQLiteDatabase db = this.getReadableDatabase();
					if (db != null) {
						String selectDevice = "TASK_TARGET_DEVICE=?";
						db.delete(
								"tbl_task", 
								selectDevice,
								new String[] { device });
					} else {
						AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
					}
				} catch (SQLiteException se ) {
					AccessLogger.getInstance().logServer(se.getClass().getName() +": "+ se.getMessage(), "ERROR: ");
				}
			}
		}
	}

	/**
	 * Reads columns by position: 0 is TASK_ID and 1 is read as an int and kept as the menu id
	 * string. Columns 2 to 14 follow the order saveLocalTask writes them, and 15 is the result
	 * state.
	 */
	private FirmwareJob cursorToTask(Cursor cursor) {
		FirmwareJob job = null;
		if (cursor != null) {
			job = new FirmwareJob();
			job.setDeviceModel(cursor.getString(0));
			job.setMenuId(String.valueOf(cursor.getInt(1)));
			job.setFirmwareVersion(cursor.getString(2));
			job.setSourcePath(cursor.getString(3));
			job.setDeviceAddress(cursor.getString(4));
			job.setJobName(cursor.getString(5));
			job.setStatusCode(cursor.getInt(6));
			job.setDescription(cursor.getString(7));
			job.setResultCode(cursor.getInt(8));
			job.setRequestId(cursor.getString(9));
			job.setStartTimeMillis(cursor.getString(10));
			job.setEndTimeMillis(cursor.getString(11));
			job.setCreatedAt(cursor.getString(12));
			job.setResultMessage(cursor.getString(13));
			// valueOf throws IllegalArgumentException when column 14 is not a constant name.
			// values()[...] throws ArrayIndexOutOfBoundsException for an ordinal outside the enum.
			job.setUpgradeMode(FirmwareJob.UpgradeMode.valueOf(cursor.getString(14)));
			job.setResultState(FirmwareJob.ResultState.values()[cursor.getInt(15)]);
		}
		return job;
	}

	/**
	 * Counts the rows with the given TASK_ID; String.valueOf turns a null id into the text "null".
	 */
	private int countTasksById(SQLiteDatabase db, String id) {
		int retn = 0;
		if (db != null) {
			String selectId = "TASK_ID=?";
			Cursor c = db.query(
				"tbl_task",
				new String[] { "TASK_ID" },
				selectId,
				new String[] { String.valueOf(id) },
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
	
	public Vector<FirmwareJob> getTasksByOperation(FirmwareJob.UpgradeMode operation){
		Vector<FirmwareJob> jobs = new Vector<FirmwareJob>();
		synchronized (instance) {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {
				// The filter quotes operation.name(), so it matches rows whose mode was written as
				// the constant name. operation must not be null.
				String selectType = "OPERATION_TYPE='" +operation.name() + "'";	
				Cursor cursor = db.query(
					"tbl_task",
					null,
					selectType,
					null,
					null,
					null,
					null);
				// moveToNext from the start position visits every row, so no matches give an empty
				// Vector, never null; the same happens when the database can't be opened.
				while (cursor.moveToNext()) {
					FirmwareJob job = cursorToTask(cursor);
					jobs.add(job);
				}
				cursor.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
			return jobs;
		}
	}

	
	public Vector<FirmwareJob> getDirectAndMaintenanceTasks(){
		Vector<FirmwareJob> jobs = new Vector<FirmwareJob>();
		synchronized (instance) {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {
				// Selects the rows whose OPERATION_TYPE is either the DIRECT_FW_UPGRADE or the
				// MAINTENANCE_MODE name.
				String selectType = "OPERATION_TYPE='" +FirmwareJob.UpgradeMode.DIRECT_FW_UPGRADE.name() + "'" +
						" OR " + "OPERATION_TYPE='" +FirmwareJob.UpgradeMode.MAINTENANCE_MODE.name() + "'";	
				Cursor cursor = db.query(
					"tbl_task",
					null,
					selectType,
					null,
					null,
					null,
					null);
				while (cursor.moveToNext()) {
					FirmwareJob job = cursorToTask(cursor);
					jobs.add(job);
				}
				cursor.close();
			} else {
				AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
			}
			return jobs;
		}
	}

	public FirmwareJob completeTaskUpdate(BugReport bugReport, FirmwareJob task, Context c) {
		Map<String, String> afterValues = this.readVersionInfo(c, bugReport);
		// The stored settings are loaded before saveSettings replaces them with the parsed values,
		// so the comparison sees the old values against the new ones.
		Map<String, String> beforeValues = task.loadSettings(c);
		task.saveSettings(c, afterValues);
		task.setDescription("");;
		// The task is marked COMPLETED with result code 820 when every stored value matches the
		// reported one, and FAILED with 821 otherwise.
		if (allEntriesMatch(afterValues,beforeValues)) {
			task.setStatusFromName("COMPLETED");
			task.setResultCode(820);
		} else {
			task.setStatusFromName("FAILED");
			task.setResultCode(821);
		}
		// The two timestamps come from separate currentTimeMillis calls, so they can differ by a
		// millisecond.
		task.setResultMessage(String.valueOf(System.currentTimeMillis()));
		task.setEndTimeMillis(String.valueOf(System.currentTimeMillis()));
		// Saved by local id, so the row with this menu id is updated, or a new row is inserted
		// when none exists.
		TaskStore.getInstance(c).saveLocalTask(task);
		return task;
	}
	
	/**
	 * Only keys of beforeValues are checked, so extra reported keys don't affect the result, and
	 * an empty beforeValues returns false. Example: before {a=1, b=2} and after {a=1, b=3} returns
	 * false at b, in either iteration order.
	 */
	private boolean allEntriesMatch(Map<String, String> afterValues, Map<String, String> beforeValues) {
    	boolean retn = false;
    	for (Map.Entry<String, String> s : beforeValues.entrySet()) {
    		if (beforeValues.get(s.getKey()).equals(afterValues.get(s.getKey()))) {
    			retn = true;
    		} else {
    			retn = false;
    			break;
    		}
    	}

		return retn;
	}
	
    public Map<String, String> readVersionInfo(Context c, BugReport bugReport) {
    	// Example: a version_information element with children "fw" then "1.2" stores "1.2" under
    	// keys.get("fw"). Middle children are ignored, and a name missing from the primary table
    	// is stored under the null key. A later element that maps to the same key overwrites the
    	// earlier one.
    	Vector<XmlElement> root = XmlMessageCodec.parseXml(new ByteArrayInputStream(bugReport.getAttachment()));
    	Map<String, String> settings = new HashMap<String, String>();
    	Map<String, String> keys = FirmwareJob.loadPrimaryTable(c);
    	for (XmlElement e :root) {
    		if (e.getName().equals("version_information")) {
    			Vector<XmlElement> children = e.getChildren();
    			settings.put(keys.get(children.firstElement().getText()), children.lastElement().getText());
    		}
    	}
    	return settings;
    }
	
    /**
     * Resets the auto-increment sequence of the task table.
     */
	private void resetTaskIdSequence() {
		// Deleting this table's SQLITE_SEQUENCE row resets its AUTOINCREMENT counter. It is only
		// called from inside saveLocalTask's lock.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'tbl_task'");
	}
}
