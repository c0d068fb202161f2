/*
 * Opens the app's local SQLite database and keeps its schema current at version 9. A fresh install
 * gets every table in one pass in onCreate. An existing file is moved forward from its stored
 * version by onUpgrade, which picks a set of private migration steps by target version and then by
 * stored version. The order of those steps matters, because SQLite throws on a second ADD COLUMN
 * for a name that already exists, and that throw rolls back the whole upgrade. Several steps
 * rebuild a table by renaming it to a _backup copy, creating the new layout, copying rows across
 * and dropping the copy, and they depend on that order. getReadableDatabase returns null instead
 * of throwing when the file can't be opened.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;

/******************************************************************************
 *									
 * @file       AgentDatabaseHelper.java
 * @class      AgentDatabaseHelper
 * @brief      This class is responsible for creating, updating database and other sqlite helper  
 *                operations. 
 *
 ******************************************************************************
 */
public class AgentDatabaseHelper extends SQLiteOpenHelper {

	/** This static final int represents the database version */
	private static final int DATABASE_VERSION = 9;

	/** This static final String "MOBILE_AGENT" represents the database name */
	private static final String DATABASE_NAME = "MOBILE_AGENT";

	/** Context the helper was created with; the database is only opened while it is set */
	private Context context;

	/**
	 * 
	 * Constructor for initializing context, database name and database version
	 *
	 * @param context A Context Object representing current application context.
	 *
	 */
	public AgentDatabaseHelper(Context context) {
		// SQLiteOpenHelper compares this version with the one stored in the file, so raising
		// DATABASE_VERSION is what triggers onUpgrade. A target with no case in onUpgrade's outer
		// switch changes nothing but is still recorded as reached.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept so that getReadableDatabase can refuse to open anything when the helper was built
		// with a null context.
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 * 
	 * This method creates various tables in the database. 
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		// Builds the full current layout directly, so a fresh install never runs onUpgrade. Any
		// table or column that a migration step adds must also appear here with the same
		// definition. Every statement uses IF NOT EXISTS, so a table of the same name that already
		// exists is left as it is, not altered.
		String query;

		query = "CREATE TABLE IF NOT EXISTS tbl_agent (AGENT_ID TEXT NOT NULL, VERSION TEXT, DESCRIPTION TEXT, REGISTRATION_STATUS INTEGER, TIMEZONE INTEGER, PRIMARY KEY (AGENT_ID));";
		sqliteDatabase.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_connection_data (AGENT_ID TEXT, BASE_URL TEXT, TOKEN BLOB);";

		sqliteDatabase.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_key (KEY BLOB);";
		sqliteDatabase.execSQL(query);
		
		query = "CREATE TABLE IF NOT EXISTS tbl_log_submission (SERIAL TEXT, UPLOAD_URL TEXT, TYPE INTEGER, FORMAT INTEGER);";
		sqliteDatabase.execSQL(query);

		// Same layout that rebuildMfpDeviceTable, rebuildLegacyMfpDeviceTable and
		// migrateTaskAndMfpDeviceTables create. SERIAL is the primary key, so two rows can't share
		// the same non-null serial.
		query = "CREATE TABLE IF NOT EXISTS tbl_mfp_device (SERIAL TEXT, HOST TEXT, BLUETOOTH_NAME TEXT, CONNECTION_URL TEXT, DEVICE_INFO_URL TEXT, REGISTRATION_STATUS INTEGER, CONNECTION_STATUS INTEGER, VISIBILITY TEXT, SENDING_STATUS INTEGER, "
				+ "ERROR_MESSAGE INTEGER, ABSOLUTE_NAME TEXT, TIMESTAMP TEXT, DEVICE_MMODE_CONFIG_URL TEXT, "
				+ "PRODUCT_NAME TEXT, " 
				+ "UPLOAD_DEVICE_CONSUMABLES_STATUS INTEGER, " 
				+ "LAST_UPDATED_CONSUMABLES TEXT, " 
				+ "UPLOAD_DEVICE_COUNTERS_STATUS INTEGER, " 
				+ "LAST_UPDATED_COUNTERS TEXT, " 
				+ "PRIMARY KEY (SERIAL));";

		sqliteDatabase.execSQL(query);

		// PATH is the key here, not SERIAL. One serial can therefore have several queued rows, but
		// each path appears only once.
		query = "CREATE TABLE IF NOT EXISTS tbl_queue_data (SERIAL TEXT, PATH TEXT, STATUS INTEGER, RETRY INTEGER, PRIMARY KEY (PATH));";
		sqliteDatabase.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_user (USERNAME TEXT, PASSWORD BLOB, SESSION TEXT DEFAULT NULL, PASSWORD_EXPIRY TEXT, PRIMARY KEY (USERNAME));";
		sqliteDatabase.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_proxy_settings (PROXY_HOST TEXT, PROXY_PORT TEXT, PROXY_USER TEXT, PROXY_PASS BLOB);";
		sqliteDatabase.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_snapshot_settings (SNAPSHOT_TYPE INTEGER, SEND_IMMEDIATELY INTEGER);";
		sqliteDatabase.execSQL(query);

		// LOCAL_TASK_ID INTEGER PRIMARY KEY makes that column an alias of SQLite's rowid, so
		// inserting NULL into it yields a fresh id automatically.
		query = "CREATE TABLE IF NOT EXISTS tbl_task (TASK_ID TEXT, LOCAL_TASK_ID INTEGER PRIMARY KEY, TASK_FROM_VERSION TEXT, TASK_TO_VERSION TEXT, TASK_NAME TEXT, TASK_TARGET_DEVICE TEXT, TASK_STATUS INTEGER, TASK_DETAIL_STATUS TEXT, TASK_RESULT INTEGER, "
				+ "TASK_DETAIL_RESULT TEXT,TASK_START_TIME TEXT, TASK_END_TIME TEXT, TASK_START_DATE TEXT, TASK_END_DATE TEXT, OPERATION_TYPE TEXT, RESULT_SENDING_STATUS INTEGER);";
		sqliteDatabase.execSQL(query);
		
		query = "CREATE TABLE IF NOT EXISTS tbl_password_policy (PASSWORD_POLICY_RANDOMNESS INTEGER, PASSWORD_POLICY_LENGTH INTEGER DEFAULT 0);";
		sqliteDatabase.execSQL(query);
		
		query = "CREATE TABLE IF NOT EXISTS tbl_nsd_service" + 
				" (NSD_SERVICE_NAME TEXT, " + 
				"NSD_SERVICE_TYPE TEXT, " +
				"NSD_SERVICE_IP_ADDRESS TEXT, " + 
				"NSD_SERVICE_PORT INTEGER DEFAULT 0, " + 
				"NSD_SERVICE_TDRS_PATH TEXT);";
		sqliteDatabase.execSQL(query);
		
	}

	/**
	 * Dispatches on the target version first, then on the stored one. Example: a file at version 6
	 * opened with newVersion 9 takes case 9, inner case 6. It runs addProductNameColumn and
	 * addConsumablesAndCountersColumns, then createNsdServiceTable. A version 8 file hits the
	 * inner default and gets only the NSD table.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
		// One transaction covers all steps. If any execSQL throws, setTransactionSuccessful is
		// skipped and endTransaction undoes every rename, copy and ALTER made so far. The
		// exception still propagates to the caller.
		database.beginTransaction();
		try {
			// Only targets 2 to 9 have cases; any other newVersion matches nothing and commits an
			// empty transaction.
			switch (newVersion) {
			case 2:
				this.addProxyAndSnapshotTables(database);
				break;
			case 3:
				if (oldVersion == 1) {
					this.addProxyAndSnapshotTables(database);
				}
				this.addTaskTable(database);
				break;
			case 4:
				if (oldVersion == 1) {
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
				} else if (oldVersion == 2) {
					this.addTaskTable(database);
				}
				this.rebuildMfpDeviceTable(database);
				break;
			case 5:
				switch (oldVersion) {
				case 1:
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					break;
				case 2:
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					break;
				case 3:
					this.rebuildMfpDeviceTable(database);
					break;
				default:
					break;
				}
				// Added after the inner branch because the snapshot table that
				// addProxyAndSnapshotTables creates has no SEND_IMMEDIATELY column.
				this.addSendImmediatelyColumn(database);
				break;
			case 6:
				switch (oldVersion) {
				case 1:
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 2:
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 3:
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 4:
					this.addSendImmediatelyColumn(database);
					break;
				default:
					break;
				}
				this.migrateTaskAndMfpDeviceTables(database);
				break;
			case 7:
				switch (oldVersion) {
				case 1:
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 2:
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 3:
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 4:
					this.addSendImmediatelyColumn(database);
					migrateTaskAndMfpDeviceTables(database);
					break;
				case 5:
					migrateTaskAndMfpDeviceTables(database);
					break;
				default:
					break;
				}
				this.addProductNameColumn(database);
				break;
			case 8:
				switch (oldVersion) {
				case 1:
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 2:
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 3:
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 4:
					this.addSendImmediatelyColumn(database);
					this.migrateTaskAndMfpDeviceTables(database);
					break;
				case 5:
					this.migrateTaskAndMfpDeviceTables(database);
					break;
				case 6:
					this.addProductNameColumn(database);
					break;
				default:
					break;
				}
				this.addConsumablesAndCountersColumns(database);
				break;
			// The branch taken while DATABASE_VERSION is 9. Stored versions 1 to 5 each end in a
			// step that recreates tbl_mfp_device with the full column set, so they skip the
			// product-name and consumables ALTERs. Version 6 gets PRODUCT_NAME plus the four
			// consumables and counters columns, and version 7 only those four.
			case 9:
				switch (oldVersion) {
				case 1:
					this.addProxyAndSnapshotTables(database);
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 2:
					this.addTaskTable(database);
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 3:
					this.rebuildMfpDeviceTable(database);
					this.addSendImmediatelyColumn(database);
					break;
				case 4:
					this.addSendImmediatelyColumn(database);
					this.migrateTaskAndMfpDeviceTables(database);
					break;
				case 5:
					this.migrateTaskAndMfpDeviceTables(database);
					break;
				case 6:
					this.addProductNameColumn(database);
					this.addConsumablesAndCountersColumns(database);
					break;
				case 7:
					this.addConsumablesAndCountersColumns(database);
					break;
				default:
					break;
				}
				// Uses IF NOT EXISTS, so it runs for every stored version, including one that
				// already has the table.
				this.createNsdServiceTable(database);
				break;
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null in two cases: the helper holds no context, or opening the file throws
	 * SQLiteException. Such an exception, including one thrown by a failed onUpgrade step during
	 * the open, is logged through AccessLogger with an ERROR prefix and swallowed. Callers must
	 * check for null. getWritableDatabase is not overridden and still throws.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase database = null;
		if (this.context != null) {
			try {
				database = super.getReadableDatabase();
			} catch (SQLiteException e) {
				AccessLogger.getInstance().logServer(e.getClass().getName() + ": " + e.getMessage(), "ERROR: ");
			}
		}

		return database;
	}

	/**
	 * Used only when the stored version is 1 or the target is 2. It adds the proxy and snapshot
	 * tables, then rebuilds tbl_mfp_device and tbl_user. Because of IF NOT EXISTS, a proxy or
	 * snapshot table that already exists keeps its current columns.
	 */
	private void addProxyAndSnapshotTables(final SQLiteDatabase database) {
		String query;

		query = "CREATE TABLE IF NOT EXISTS tbl_proxy_settings (PROXY_HOST TEXT, PROXY_PORT TEXT, PROXY_USER TEXT, PROXY_PASS BLOB);";
		database.execSQL(query);

		// Created without SEND_IMMEDIATELY, unlike in onCreate. addSendImmediatelyColumn adds that
		// column on the paths to version 5 and later.
		query = "CREATE TABLE IF NOT EXISTS tbl_snapshot_settings (SNAPSHOT_TYPE INTEGER);";
		database.execSQL(query);

		// Both rebuilds start by renaming the current table, so tbl_mfp_device and tbl_user must
		// already exist or the ALTER throws.
		this.rebuildLegacyMfpDeviceTable(database);
		this.rebuildUserTable(database);
	}

	/**
	 * Same definition as in onCreate. If tbl_task already exists, IF NOT EXISTS leaves it and its
	 * columns unchanged.
	 */
	private void addTaskTable(SQLiteDatabase database) {
		String query;

		query = "CREATE TABLE IF NOT EXISTS tbl_task (TASK_ID TEXT, LOCAL_TASK_ID INTEGER PRIMARY KEY, "
				+ "TASK_FROM_VERSION TEXT, TASK_TO_VERSION TEXT, TASK_NAME TEXT, TASK_TARGET_DEVICE"
				+ " TEXT, TASK_STATUS INTEGER, TASK_DETAIL_STATUS TEXT, TASK_RESULT INTEGER, "
				+ "TASK_DETAIL_RESULT TEXT,TASK_START_TIME TEXT, "
				+ "TASK_END_TIME TEXT, TASK_START_DATE TEXT, "
				+ "TASK_END_DATE TEXT, OPERATION_TYPE"
				+ " TEXT, RESULT_SENDING_STATUS INTEGER);";
		database.execSQL(query);
	}

	/**
	 * Recreates tbl_mfp_device with the full layout and copies back eleven columns. ERROR_MESSAGE,
	 * DEVICE_MMODE_CONFIG_URL, PRODUCT_NAME and the four consumables and counters columns are not
	 * copied, so they read NULL in every copied row.
	 */
	private void rebuildMfpDeviceTable(final SQLiteDatabase database) {
		String query1;
		String query;

		// The rename must come first. With the old table still named tbl_mfp_device, the IF NOT
		// EXISTS create below would do nothing and the copy would read from a backup that doesn't
		// exist.
		query1 = "ALTER TABLE tbl_mfp_device RENAME TO tbl_mfp_device_backup;";
		database.execSQL(query1);

		query = "CREATE TABLE IF NOT EXISTS tbl_mfp_device (SERIAL TEXT, HOST TEXT, BLUETOOTH_NAME TEXT, "
				+ "CONNECTION_URL TEXT, DEVICE_INFO_URL TEXT, REGISTRATION_STATUS INTEGER, "
				+ "CONNECTION_STATUS INTEGER, VISIBILITY TEXT, SENDING_STATUS INTEGER, " 
				+ "ERROR_MESSAGE INTEGER, ABSOLUTE_NAME TEXT, TIMESTAMP TEXT, "
				+ "DEVICE_MMODE_CONFIG_URL TEXT, "
				+ "PRODUCT_NAME TEXT, "
				+ "UPLOAD_DEVICE_CONSUMABLES_STATUS INTEGER, "
				+ "LAST_UPDATED_CONSUMABLES TEXT, "
				+ "UPLOAD_DEVICE_COUNTERS_STATUS INTEGER, "
				+ "LAST_UPDATED_COUNTERS TEXT, "
				+ "PRIMARY KEY (SERIAL));";
		database.execSQL(query);

		query = "INSERT INTO tbl_mfp_device (SERIAL, HOST, BLUETOOTH_NAME, "
				+ "CONNECTION_URL, DEVICE_INFO_URL, REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, VISIBILITY, SENDING_STATUS, ABSOLUTE_NAME, "
				+ "TIMESTAMP) SELECT SERIAL, HOST, BLUETOOTH_NAME, "
				+ "CONNECTION_URL, DEVICE_INFO_URL, REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, VISIBILITY, SENDING_STATUS, ABSOLUTE_NAME, "
				+ "TIMESTAMP FROM tbl_mfp_device_backup;";
		// Backup rows sharing a non-null SERIAL violate the new primary key. The insert then
		// throws, which rolls back the whole upgrade.
		database.execSQL(query);

		query1 = "DROP TABLE tbl_mfp_device_backup;";
		database.execSQL(query1);
	}

	/**
	 * ALTER TABLE ADD COLUMN throws if SEND_IMMEDIATELY already exists, as it does in a table made
	 * by onCreate, so this can run at most once per file.
	 */
	private void addSendImmediatelyColumn(final SQLiteDatabase database) {
		final String query = "ALTER TABLE tbl_snapshot_settings ADD COLUMN SEND_IMMEDIATELY INTEGER;";
		database.execSQL(query);
	}

	/**
	 * Makes four changes in sequence: two new tbl_task columns, a full-layout tbl_mfp_device, two
	 * session columns on tbl_user, and a recreated tbl_task. It then creates the password policy
	 * table. Each ADD COLUMN here throws if the column is already present.
	 */
	private void migrateTaskAndMfpDeviceTables(final SQLiteDatabase database) {
		String query;
		String query1;

		// Added Operation type column in tbl_task
		query = "ALTER TABLE tbl_task ADD COLUMN OPERATION_TYPE TEXT;";
		// These two ALTERs must precede the tbl_task rebuild below, whose INSERT ... SELECT reads
		// OPERATION_TYPE and RESULT_SENDING_STATUS from the backup.
		database.execSQL(query);

		// Added Task Sending Status column in tbl_task
		query = "ALTER TABLE tbl_task ADD COLUMN RESULT_SENDING_STATUS INTEGER;";
		database.execSQL(query);

		query1 = "ALTER TABLE tbl_mfp_device RENAME TO tbl_mfp_device_backup;";
		database.execSQL(query1);

		// An empty result still carries the table's column names
		final Cursor cursor = database.rawQuery("SELECT * FROM tbl_mfp_device_backup LIMIT 0", null);
		// The result decides whether DEVICE_MMODE_CONFIG_URL is copied. If the old table lacks
		// that column, the SELECT below uses NULL instead of naming a column that doesn't exist.
		final boolean isMmodeDataAvailable = cursor != null && cursor.getColumnIndex("DEVICE_MMODE_CONFIG_URL") >= 0;
		cursor.close();

		query = "CREATE TABLE IF NOT EXISTS tbl_mfp_device (SERIAL TEXT, HOST TEXT, BLUETOOTH_NAME TEXT, "
				+ "CONNECTION_URL TEXT, DEVICE_INFO_URL TEXT, REGISTRATION_STATUS INTEGER, "
				+ "CONNECTION_STATUS INTEGER, VISIBILITY TEXT, SENDING_STATUS INTEGER, "
				+ "ERROR_MESSAGE INTEGER, ABSOLUTE_NAME TEXT, " 
				+ "TIMESTAMP TEXT, " 
				+ "DEVICE_MMODE_CONFIG_URL TEXT, "
				+ "PRODUCT_NAME TEXT, "
				+ "UPLOAD_DEVICE_CONSUMABLES_STATUS INTEGER, "
				+ "LAST_UPDATED_CONSUMABLES TEXT, "
				+ "UPLOAD_DEVICE_COUNTERS_STATUS INTEGER, "
				+ "LAST_UPDATED_COUNTERS TEXT, "
				+ "PRIMARY KEY (SERIAL));";
		database.execSQL(query);

		// VISIBILITY is not carried over: every migrated row gets the name of
		// BugReport.ConnectionType.NONE as a quoted literal, whatever it held before.
		// ERROR_MESSAGE is copied here, unlike in rebuildMfpDeviceTable.
		query = "INSERT INTO tbl_mfp_device (SERIAL, HOST, BLUETOOTH_NAME, "
				+ "CONNECTION_URL, DEVICE_INFO_URL, REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, VISIBILITY, SENDING_STATUS, ERROR_MESSAGE, "
				+ "ABSOLUTE_NAME, TIMESTAMP, " 
				+ "DEVICE_MMODE_CONFIG_URL) SELECT SERIAL, HOST, " 
				+ "BLUETOOTH_NAME, "
				+ "CONNECTION_URL, " 
				+ "DEVICE_INFO_URL, " 
				+ "REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, '" + BugReport.ConnectionType.NONE.name() + "', "
				+ "SENDING_STATUS, ERROR_MESSAGE, "
				+ "ABSOLUTE_NAME, TIMESTAMP, "
				+ (isMmodeDataAvailable ? "DEVICE_MMODE_CONFIG_URL" : "NULL")
				+ " FROM tbl_mfp_device_backup;";
		database.execSQL(query);

		query1 = "DROP TABLE tbl_mfp_device_backup;";
		database.execSQL(query1);

		// Existing user rows read NULL in both new columns.
		query = "ALTER TABLE tbl_user ADD COLUMN SESSION TEXT DEFAULT NULL;";
		database.execSQL(query);

		query = "ALTER TABLE tbl_user ADD COLUMN PASSWORD_EXPIRY TEXT DEFAULT NULL;";
		database.execSQL(query);

		// Recreate tbl_task and copy the old rows into it
		query1 = "ALTER TABLE tbl_task RENAME TO tbl_task_backup;";
		database.execSQL(query1);

		query1 = "CREATE TABLE IF NOT EXISTS tbl_task (" 
		        + "TASK_ID TEXT, " 
		        + "LOCAL_TASK_ID INTEGER PRIMARY KEY, " 
				+ "TASK_FROM_VERSION TEXT, "
				+ "TASK_TO_VERSION TEXT, " 
				+ "TASK_NAME TEXT, " 
				+ "TASK_TARGET_DEVICE TEXT, " 
				+ "TASK_STATUS INTEGER, " 
				+ "TASK_DETAIL_STATUS TEXT, " 
				+ "TASK_RESULT INTEGER, "
												+ "TASK_DETAIL_RESULT TEXT,"
												+ "TASK_START_TIME TEXT, "
												+ "TASK_END_TIME TEXT, "
												+ "TASK_START_DATE TEXT, "
												+ "TASK_END_DATE TEXT, "
												+ "OPERATION_TYPE TEXT, "
												+ "RESULT_SENDING_STATUS INTEGER);";
		database.execSQL(query1);

		final Cursor cursor1 = database.rawQuery("SELECT * FROM tbl_task_backup LIMIT 0", null);
		// Same column probe as above. Without LOCAL_TASK_ID, NULL goes into the rowid alias and
		// SQLite assigns each row a new id; for example, three old tasks copied into the empty new
		// table get ids 1, 2 and 3.
		final boolean isLocalTaskIdAvailable = cursor1 != null && cursor1.getColumnIndex("LOCAL_TASK_ID") >= 0;
		cursor1.close();

		query1 = "INSERT INTO tbl_task" + 
				" (TASK_ID, " 
												+ "LOCAL_TASK_ID, "
				+ "TASK_FROM_VERSION, " 
				+ "TASK_TO_VERSION, " 
				+ "TASK_NAME, " 
				+ "TASK_TARGET_DEVICE, "
				+ "TASK_STATUS, " 
				+ "TASK_DETAIL_STATUS, " 
				+ "TASK_RESULT, " 
				+ "TASK_DETAIL_RESULT," 
												+ "TASK_START_TIME, " 
												+ "TASK_END_TIME, "
												+ "TASK_START_DATE, " 
												+ "TASK_END_DATE, " 
				+ "OPERATION_TYPE, " 
				+ "RESULT_SENDING_STATUS) " 
				+ "SELECT TASK_ID, " + (isLocalTaskIdAvailable ? "LOCAL_TASK_ID" : " NULL") + ", "
				+ "TASK_FROM_VERSION, " 
				+ "TASK_TO_VERSION, " 
				+ "TASK_NAME, "
				+ "TASK_TARGET_DEVICE, " 
				+ "TASK_STATUS, " 
				+ "TASK_DETAIL_STATUS, "
				+ "TASK_RESULT, "
				+ "TASK_DETAIL_RESULT,"
											+ "TASK_START_TIME, " 
				+ "TASK_END_TIME, " 
				+ "TASK_START_DATE, "
				+ "TASK_END_DATE, "
				+ "OPERATION_TYPE, "
				+ "RESULT_SENDING_STATUS FROM "
				+ "tbl_task_backup;";
		// Rows that do carry LOCAL_TASK_ID keep it. Two backup rows with the same non-null id
		// would violate the primary key and abort the upgrade.
		database.execSQL(query1);

		query1 = "DROP TABLE tbl_task_backup;";
		database.execSQL(query1);

		// Create Pwd Policy Table
		query = "CREATE TABLE IF NOT EXISTS tbl_password_policy (PASSWORD_POLICY_RANDOMNESS INTEGER, PASSWORD_POLICY_LENGTH INTEGER DEFAULT 0);";
		// Same definition as in onCreate; PASSWORD_POLICY_LENGTH reads 0 for rows inserted without
		// it.
		database.execSQL(query);
	}

	/**
	 * Existing rows read NULL in the new column. The ALTER throws if PRODUCT_NAME is already
	 * present, as it is after any of the full-layout rebuilds.
	 */
	private void addProductNameColumn(final SQLiteDatabase database) {
		final String query = "ALTER TABLE tbl_mfp_device ADD COLUMN PRODUCT_NAME TEXT;";
		database.execSQL(query);
	}
	
	/**
	 * Four separate ALTERs. If a later one throws, the earlier ones are undone only because
	 * onUpgrade wraps every step in its transaction. Existing rows read NULL in all four columns.
	 */
	private void addConsumablesAndCountersColumns(final SQLiteDatabase database) {
		String query = "ALTER TABLE tbl_mfp_device ADD COLUMN UPLOAD_DEVICE_CONSUMABLES_STATUS INTEGER;";
		database.execSQL(query);
		
		query = "ALTER TABLE tbl_mfp_device ADD COLUMN LAST_UPDATED_CONSUMABLES TEXT;";
		database.execSQL(query);
		
		query = "ALTER TABLE tbl_mfp_device ADD COLUMN UPLOAD_DEVICE_COUNTERS_STATUS INTEGER;";
		database.execSQL(query);
		
		query = "ALTER TABLE tbl_mfp_device ADD COLUMN LAST_UPDATED_COUNTERS TEXT;";
		database.execSQL(query);
	}
	
	/**
	 * Mirrors the tbl_nsd_service definition in onCreate, so the two must be changed together.
	 * NSD_SERVICE_PORT reads 0 when a row is inserted without a port.
	 */
	private void createNsdServiceTable(final SQLiteDatabase database) {
		String query = "CREATE TABLE IF NOT EXISTS tbl_nsd_service" + 
				" (NSD_SERVICE_NAME TEXT, " + 
				"NSD_SERVICE_TYPE TEXT, " +
				"NSD_SERVICE_IP_ADDRESS TEXT, " + 
				"NSD_SERVICE_PORT INTEGER DEFAULT 0, " + 
				"NSD_SERVICE_TDRS_PATH TEXT);";
		database.execSQL(query);
	}

	/**
	 * Recreates tbl_mfp_device with a primary key on SERIAL and copies the old rows into it.
	 */
	private void rebuildLegacyMfpDeviceTable(final SQLiteDatabase database) {
		// Unlike rebuildMfpDeviceTable, this also copies ERROR_MESSAGE, so the old table must have
		// that column. The columns from DEVICE_MMODE_CONFIG_URL onward start as NULL.
		String query;

		query = "ALTER TABLE tbl_mfp_device RENAME TO tbl_mfp_device_backup;";
		database.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_mfp_device (SERIAL TEXT, HOST TEXT, BLUETOOTH_NAME TEXT, "
				+ "CONNECTION_URL TEXT, DEVICE_INFO_URL TEXT, REGISTRATION_STATUS INTEGER, "
				+ "CONNECTION_STATUS INTEGER, VISIBILITY TEXT, SENDING_STATUS INTEGER, "
				+ "ERROR_MESSAGE INTEGER, ABSOLUTE_NAME TEXT, TIMESTAMP TEXT, "
				+ "DEVICE_MMODE_CONFIG_URL TEXT, "
				+ "PRODUCT_NAME TEXT, "
				+ "UPLOAD_DEVICE_CONSUMABLES_STATUS INTEGER, "
				+ "LAST_UPDATED_CONSUMABLES TEXT, "
				+ "UPLOAD_DEVICE_COUNTERS_STATUS INTEGER, "
				+ "LAST_UPDATED_COUNTERS TEXT, "
				+ "PRIMARY KEY (SERIAL));";
		database.execSQL(query);

		query = "INSERT INTO tbl_mfp_device (SERIAL, HOST, BLUETOOTH_NAME, "
				+ "CONNECTION_URL, DEVICE_INFO_URL, REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, VISIBILITY, SENDING_STATUS, ERROR_MESSAGE, ABSOLUTE_NAME, "
				+ "TIMESTAMP) SELECT SERIAL, HOST, BLUETOOTH_NAME, "
				+ "CONNECTION_URL, DEVICE_INFO_URL, REGISTRATION_STATUS, "
				+ "CONNECTION_STATUS, VISIBILITY, SENDING_STATUS, ERROR_MESSAGE, ABSOLUTE_NAME, "
				+ "TIMESTAMP FROM tbl_mfp_device_backup;";
		database.execSQL(query);

		query = "DROP TABLE tbl_mfp_device_backup;";
		database.execSQL(query);
	}

	/**
	 * Recreates tbl_user with the session columns and keeps only the last stored user.
	 */
	private void rebuildUserTable(final SQLiteDatabase database) {
		String query;

		query = "ALTER TABLE tbl_user RENAME TO tbl_user_backup;";
		database.execSQL(query);

		query = "CREATE TABLE IF NOT EXISTS tbl_user (USERNAME TEXT, PASSWORD BLOB, SESSION TEXT DEFAULT NULL, PASSWORD_EXPIRY TEXT, PRIMARY KEY (USERNAME));";
		database.execSQL(query);

		// No ORDER BY, so "last" means last in the order SQLite happens to return rows.
		final Cursor cursor = database.query("tbl_user_backup", new String[]{"USERNAME", "PASSWORD"}, null, null, null, null, null);
		// An empty backup makes moveToLast return false and leaves the new tbl_user empty. The
		// kept row gets NULL for SESSION and PASSWORD_EXPIRY.
		if (cursor.moveToLast()) {
			final String username = cursor.getString(0);
			final byte[] password = cursor.getBlob(1);
			final ContentValues values = new ContentValues();
			values.put("USERNAME", username);
			values.put("PASSWORD", password);
			database.insert("tbl_user", null, values);
		}
		cursor.close();

		// Dropped only after the cursor is closed, because the read above needs the backup to
		// still exist.
		query = "DROP TABLE tbl_user_backup;";
		database.execSQL(query);
	}

}
