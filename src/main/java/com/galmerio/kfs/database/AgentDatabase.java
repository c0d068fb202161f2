/*
 * Persists one agent record in the tbl_agent SQLite table and reads it back as a DeviceInfo. One
 * shared instance is handed out by getInstance, and save and load both lock on it so their
 * database work does not interleave. save counts the existing rows to choose between update and
 * insert, while load maps the first row's columns back by position. save reports database errors
 * through AccessLogger instead of throwing them.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.model.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Manages data operations for storage and retrieval of agent information.
 */
public class AgentDatabase extends AgentDatabaseHelper{
    private static AgentDatabase instance;

    private AgentDatabase(Context context){        
        super(context);
    }
    
    /**
     * Creates the shared instance on the first call; later calls return it unchanged and ignore
     * their context argument.
     */
    public static AgentDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AgentDatabase(context);
        }
        return instance;
    }
    
    /**
     * Stores agent in database
     * @param device Agent information
     */
    public void save(DeviceInfo device) {
        if (device!=null){
            String sdeviceId=device.getDeviceId();
            AccessLogger.getInstance().logServer("Storing agent "+sdeviceId, "INFO: ");
            synchronized(instance){
                SQLiteDatabase db;
                try {
                    db=getReadableDatabase();
                    if (db!=null){
                        ContentValues values=new ContentValues();

                        // Fields map to columns as id, label (VERSION), description, active flag
                        // and priority (TIMEZONE); load reads them back in this same order by
                        // index.
                        values.put("AGENT_ID", device.getDeviceId());
                        values.put("VERSION", device.getLabel());
                        values.put("DESCRIPTION", device.getDescription());
                        values.put("REGISTRATION_STATUS", device.isActive());
                        values.put("TIMEZONE", device.getPriority());

                        //agent already exists, so update
                        if (addProxyAndSnapshotTables(db)==1){
                            // The update has no WHERE clause, so it rewrites every row, which with
                            // exactly one row is the stored agent; a count of 0, or of 2 or more,
                            // takes the insert branch instead.
                            db.update("tbl_agent", values, null, null);
                        }
                        else{
                            db.insert("tbl_agent", null, values);
                        }
                    }
                    else{
                        AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
                    }
                } catch (SQLiteException e) {
                    AccessLogger.getInstance().logServer(e.getClass().getName()+": "+e.getMessage(), "ERROR: ");
                }
            }
        }        
    }

    public DeviceInfo load() {
        DeviceInfo device=null;
        synchronized(instance){
            SQLiteDatabase db;
            db=getReadableDatabase();
            if (db!=null){
                Cursor cursor=db.query("tbl_agent", null,null,null,null,null,null);
                // Only the first row is read; with no rows, or when the database could not be
                // opened, load returns null.
                if (cursor.moveToFirst()){
                    device=new DeviceInfo();
                    // Columns are read by positions 0 to 4, which must match the order in which
                    // tbl_agent declares AGENT_ID, VERSION, DESCRIPTION, REGISTRATION_STATUS and
                    // TIMEZONE.
                    device.setDeviceId(cursor.getString(0));
                    device.setLabel(cursor.getString(1));
                    device.setDescription(cursor.getString(2));

                    int status = cursor.getInt(3);
                    // status values 1 and 20 both count as active
                    device.setActive(status == 1 || status == 20);

                    device.setPriority(cursor.getInt(4));
                }
                cursor.close();
            }
            else{
                AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
            }
        }
        return device;
    }

    /**
     * Returns the number of rows in tbl_agent, or 0 when db is null; save treats exactly 1 as an
     * agent already stored.
     */
    private int addProxyAndSnapshotTables(SQLiteDatabase db) {
        int result=0;

        if (db!=null){
            Cursor cursor=db.query("tbl_agent", new String[]{"AGENT_ID"}, null, null, null, null, null);
            result=cursor.getCount();
            cursor.close();
        }else{
            AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
        }

        return result;
    }


}
