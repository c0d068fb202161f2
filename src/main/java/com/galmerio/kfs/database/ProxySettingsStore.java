/*
 * Keeps one set of connection settings in the single-row table tbl_proxy_settings, encrypting one
 * field with the Encryption passed in on first use. A lazily created singleton serves all callers,
 * and save, load and clear each lock on that instance so they do not run at the same time on it.
 * saveProxySettings updates the row when exactly one exists and inserts otherwise,
 * loadProxySettings reads the row back by column position and decrypts the last column, and
 * clearProxySettings empties the table.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.model.SessionInfo;
import com.galmerio.kfs.log.AccessLogger;

public class ProxySettingsStore extends AgentDatabaseHelper
{
    /**
     * Created on the first getInstance call; later calls ignore their context and cipher and
     * return this same object.
     */
    private static ProxySettingsStore instance;
    /**
     * Encrypts the server address on save and decrypts it on load.
     */
    private Encryption cipher;

    private ProxySettingsStore( Context in_context, Encryption cipher )
    {
        super( in_context );
        this.cipher = cipher;
    }

    /**
     * Not synchronized itself; because the constructor is private, any caller holding a
     * ProxySettingsStore got it here, so instance is already set when the other methods lock on
     * it.
     */
    public static ProxySettingsStore getInstance( Context in_context, Encryption in_cipher )
    {
        if ( instance == null )
        {
            instance = new ProxySettingsStore( in_context, in_cipher );
        }
        return instance;
    }

    /**
     * Writes the session into the table: user name to PROXY_HOST, password to PROXY_PORT, device
     * id to PROXY_USER, and the encrypted server address as a blob in PROXY_PASS. A null session
     * does nothing, and SQLite errors are logged, not thrown.
     */
    public void saveProxySettings( SessionInfo in_session )
    {
        if ( in_session != null )
        {
            synchronized ( instance )
            {
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        ContentValues values = new ContentValues();
                        values.put( "PROXY_HOST", in_session.getUserName() );
                        values.put( "PROXY_PORT", in_session.getPassword() );
                        values.put( "PROXY_USER", in_session.getDeviceId() );

                        byte[] encodedBytes = cipher.encrypt( in_session.getServerAddress() );
                        values.put( "PROXY_PASS", encodedBytes );

                        // Only a count of exactly one takes the update path, which rewrites every
                        // row because no where clause is given; any other count, including zero,
                        // inserts a new row.
                        int currentSize = addProxyAndSnapshotTables( db );
                        if ( currentSize == 1 )
                        {
                            // Update records
                            db.update( "tbl_proxy_settings", values, null, null );
                        }
                        else
                        {
                            // First time, create records
                            db.insert( "tbl_proxy_settings", null, values );
                        }
                    }
                    else
                    {
                        AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
                    }
                }
                catch ( SQLiteException e )
                {
                    AccessLogger.getInstance().logServer( e.getClass().getName() + ": " + e.getMessage(), "ERROR: " );
                }
            }
        }
    }

    /**
     * Returns null when the table is empty. Columns are read by index, so the table's column order
     * must match the order saveProxySettings fills; SQLiteException is not caught here, unlike in
     * save and clear.
     */
    public SessionInfo loadProxySettings()
    {
        SessionInfo session = null;
        synchronized ( instance )
        {
            SQLiteDatabase db = getReadableDatabase();
            if ( db != null )
            {
                Cursor cursor = db.query( "tbl_proxy_settings", null, null, null, null, null, null );
                try
                {
                if ( cursor.moveToFirst() )
                {
                    session = new SessionInfo();
                    session.setUserName( cursor.getString( 0 ) );
                    session.setPassword( cursor.getString( 1 ) );
                    session.setDeviceId( cursor.getString( 2 ) );
                    byte[] encodedBytes = cursor.getBlob( 3 );
                    // Set decoded value as password
                    byte[] decodedBytes = cipher.decrypt( encodedBytes );
                    // The decrypted bytes become a string using the platform default charset.
                    session.setServerAddress( new String( decodedBytes ) );
                }
                }
                finally
                {
                    // Closing in finally releases the cursor even when decryption throws.
                    cursor.close();
                }
            }
            else
            {
                AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
            }
        }

        return session;
    }

    /**
     * Deletes every row, so the next load returns null and the next save inserts.
     */
    public void clearProxySettings()
    {
        synchronized ( instance )
        {
            try
            {
                SQLiteDatabase db = getReadableDatabase();
                if ( db != null )
                {
                    db.delete( "tbl_proxy_settings", null, null );
                }
                else
                {
                    AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
                }
            }
            catch ( SQLiteException e )
            {
                AccessLogger.getInstance().logServer( e.getClass().getName() + ": " + e.getMessage(), "ERROR: " );
            }
        }
    }

    /**
     * Returns the number of rows in tbl_proxy_settings, or zero after logging when db is null;
     * saveProxySettings uses it to choose between update and insert.
     */
    private int addProxyAndSnapshotTables( SQLiteDatabase db )
    {
        int size = 0;
        if ( db != null )
        {
            Cursor cursor = db.query( "tbl_proxy_settings", new String[] { "PROXY_HOST" }, null, null, null, null, null );
            size = cursor.getCount();
            cursor.close();
        }
        else
        {
            AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
        }
        return size;
    }
}
