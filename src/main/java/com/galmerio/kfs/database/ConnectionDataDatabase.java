/*
 * Stores a single server connection record in tbl_connection_data and restores it as a
 * ServerConfig, passing the server name through the Encryption instance on the way in and out. The
 * shared instance keeps the cipher given when it was first built, so save and load use the same
 * one. Both methods lock on that instance; save chooses update or insert from the current row
 * count, and load rebuilds the record from the first row by column position.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Used to store and retrieve server connection information.
 */
public class ConnectionDataDatabase extends AgentDatabaseHelper{
    private static ConnectionDataDatabase instance;
    /**
     * load can only recover what save stored if this cipher's decrypt reverses its encrypt.
     */
    private Encryption cipher;
    
    private ConnectionDataDatabase(Context context, Encryption cipher){
        super(context);
        this.cipher=cipher;
    }

    /**
     * Only the first call's context and cipher take effect; later arguments are ignored once the
     * instance exists.
     */
    public static ConnectionDataDatabase getInstance(Context context, Encryption cipher) {
        if (instance == null) {
            instance = new ConnectionDataDatabase(context, cipher);
        }
        return instance;
    }

    /**
     * Saves connection data (updates the stored connection data if it exists)
     * @param connectiondata Connection data to save
     */
    public void save(ServerConfig connectiondata) {
        if (connectiondata!=null){
            synchronized(instance){
                SQLiteDatabase db;
                try {
                    db=getReadableDatabase();
                    if (db!=null){
                        // The server name, not a token, is what gets encrypted and written to the
                        // TOKEN column as a blob.
                        byte[] encrypted=cipher.encrypt(connectiondata.getServerName());

                        ContentValues values=new ContentValues();
                        values.put("AGENT_ID", connectiondata.getDeviceId());
                        values.put("BASE_URL", connectiondata.getServerUrl());
                        values.put("TOKEN",encrypted);

                        //connection data already exists, so update
                        if (addProxyAndSnapshotTables(db)==1){
                            // No WHERE clause: with the single existing row this overwrites it,
                            // while a count of 0 or above 1 goes to insert.
                            db.update("tbl_connection_data", values, null, null);
                        }else{
                            db.insert("tbl_connection_data", null, values);
                        }
                    }else{
                        AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");                    
                    }
                } catch (SQLiteException e) {
                    AccessLogger.getInstance().logServer(e.getClass().getName()+": "+e.getMessage(), "ERROR: ");
                }
            }
        }
    }

    public ServerConfig load() {
        ServerConfig connectionData=null;
        synchronized(instance){
            SQLiteDatabase db;
            db=getReadableDatabase();
            if (db!=null){
                Cursor cursor=db.query("tbl_connection_data", null, null, null, null, null, null);
                try {
                if (cursor.moveToFirst()){
                    connectionData=new ServerConfig();
                    connectionData.setDeviceId(cursor.getString(0));
                    connectionData.setServerUrl(cursor.getString(1));
                    
                    // Column 2 holds the encrypted blob written by save; the decrypted bytes
                    // become a String using the platform default charset.
                    byte[] token=cursor.getBlob(2);
                    String decrypted=new String(cipher.decrypt(token));
                    connectionData.setServerName(decrypted);
                }
                } finally {
                    // Runs even when decryption throws, so the cursor is always closed.
                    cursor.close();
                }
            }
            else{
                AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
            }
        }
        return connectionData;
    }

    /**
     * Counts the rows in tbl_connection_data, or returns 0 when db is null; save treats exactly 1
     * as existing data.
     */
    private int addProxyAndSnapshotTables(SQLiteDatabase db) {
        int result=0;

        if (db!=null){
            Cursor cursor=db.query("tbl_connection_data", new String[]{"AGENT_ID"}, null, null, null, null, null);
            result=cursor.getCount();
            cursor.close();
        }else{
            AccessLogger.getInstance().logServer("Problem opening database.", "ERROR: ");
        }

        return result;
    }
}
