/*
 * Tracks queued file entries in tbl_queue_data, one row per file path, and tells the
 * SendingMonitor listener when entries are added, changed or removed. A lazily created singleton
 * serves all callers; its data methods lock on that instance and publish events only after the
 * lock is released. Rows are keyed by PATH, with single quotes doubled before a path goes into a
 * where clause, while serial lookups use a bound argument. The path, serial and status loads
 * delete rows whose file no longer exists, so reading the queue also prunes it.
 */
package com.galmerio.kfs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.events.queue.QueueDataEvent;
import com.galmerio.kfs.events.queue.QueueDataListener;
import com.galmerio.kfs.ui.components.SendingMonitor;
import com.galmerio.kfs.log.AccessLogger;

import java.util.Vector;

public class QueueDataStore extends AgentDatabaseHelper
{
    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static QueueDataStore instance;
    /**
     * Fetched when the class loads and shared by all instances; every event this store publishes
     * goes to this listener.
     */
    private static QueueDataListener sendingMonitor = SendingMonitor.getInstance();

    private QueueDataStore( Context in_context )
    {
        super( in_context );
    }

    public static QueueDataStore getInstance( Context in_context )
    {
        if ( instance == null )
        {
            instance = new QueueDataStore( in_context );
        }
        return instance;
    }

    /**
     * Inserts or updates the row for in_data's path, mapping host to SERIAL, timeoutSeconds to
     * STATUS and port to RETRY, then publishes 801 after an insert or 802 after an update. Nothing
     * is published for a null argument, an unavailable database or a SQLite error.
     */
    public void saveQueueData( ConnectionSettings in_data )
    {
        int eventToPublish = 0;
        if ( in_data != null )
        {
            synchronized ( instance )
            {
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        // Doubling quotes keeps the path a single SQL literal: it's becomes
                        // PATH='it''s'.
                        String where = "PATH='" + in_data.getPath().replaceAll( "'", "''" ) + "'";
                        ContentValues values = new ContentValues();
                        values.put( "SERIAL", in_data.getHost() );
                        values.put( "PATH", in_data.getPath().replaceAll( "'", "'" ) );
                        values.put( "STATUS", in_data.getTimeoutSeconds() );
                        values.put( "RETRY", in_data.getPort() );
                        // Only a count of exactly one is treated as an existing row; with no match
                        // the entry is inserted.
                        if ( countQueueData( db, in_data.getPath() ) == 1 )
                        {
                            // update returns a count of changed rows rather than -1, so this
                            // branch sets 802 whenever the call returns normally.
                            long index = db.update( "tbl_queue_data", values, where, null );
                            if ( index != -1 )
                            {
                                eventToPublish = 802;
                            }
                        }
                        else
                        {
                            // insert returns -1 on failure, and then no event is published.
                            long index = db.insert( "tbl_queue_data", null, values );
                            if ( index != -1 )
                            {
                                eventToPublish = 801;
                            }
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

        // Runs after the synchronized block, so listener code executes without this store's lock
        // held.
        switch ( eventToPublish )
        {
        case 801:
            sendingMonitor.handleQueueDataEvent( new QueueDataEvent( 801, in_data ) );
            break;
        case 802:
            sendingMonitor.handleQueueDataEvent( new QueueDataEvent( 802, in_data ) );
            break;
        }
    }

    /**
     * Updates the row for an existing path and publishes 802 only when at least one row changed;
     * it never inserts, so an unknown path is ignored without an event.
     */
    public void updateQueueData( ConnectionSettings in_data )
    {
        boolean isOK = false;
        if ( in_data != null )
        {
            synchronized ( instance )
            {
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        String where = "PATH='" + in_data.getPath().replaceAll( "'", "''" ) + "'";
                        ContentValues values = new ContentValues();
                        values.put( "SERIAL", in_data.getHost() );
                        values.put( "PATH", in_data.getPath().replaceAll( "'", "'" ) );
                        values.put( "STATUS", in_data.getTimeoutSeconds() );
                        values.put( "RETRY", in_data.getPort() );
                        long index = db.update( "tbl_queue_data", values, where, null );
                        if ( index > 0 )
                        {
                            isOK = true;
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
        if ( isOK )
        {
            sendingMonitor.handleQueueDataEvent( new QueueDataEvent( 802, in_data ) );
        }
    }

    /**
     * Same update as updateQueueData, but the result is not checked and no event is published.
     */
    public void updateQueueDataSilently( ConnectionSettings in_data )
    {
        if ( in_data != null )
        {
            synchronized ( instance )
            {
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        String where = "PATH='" + in_data.getPath().replaceAll( "'", "''" ) + "'";
                        ContentValues values = new ContentValues();
                        values.put( "SERIAL", in_data.getHost() );
                        values.put( "PATH", in_data.getPath().replaceAll( "'", "'" ) );
                        values.put( "STATUS", in_data.getTimeoutSeconds() );
                        values.put( "RETRY", in_data.getPort() );
                        db.update( "tbl_queue_data", values, where, null );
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
     * Returns the first row stored for in_path, or null. When that row's file is gone, the row is
     * deleted but the loaded data is still returned.
     */
    public ConnectionSettings loadQueueData( String in_path )
    {
        ConnectionSettings data = null;
        if ( in_path != null )
        {
            synchronized ( instance )
            {
                SQLiteDatabase db = getReadableDatabase();
                if ( db != null )
                {
                    String where = "PATH='" + in_path.replaceAll( "'", "''" ) + "'";
                    Cursor cursor = db.query( "tbl_queue_data", null, where, null, null, null, null );
                    if ( cursor.moveToFirst() )
                    {
                        data = readQueueData( cursor );
                        // Check if path exist, in other case, remove the record.
                        if ( !FileHandler.fileExists( data.getPath() ) )
                        {
                            db.delete( "tbl_queue_data", where, null );
                        }
                    }
                    cursor.close();
                }
                else
                {
                    AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
                }
            }
        }

        return data;
    }

    public Vector<ConnectionSettings> loadQueueDataBySerial( String in_serial )
    {
        Vector<ConnectionSettings> out_data = new Vector<ConnectionSettings>();
        if ( in_serial != null )
        {
            synchronized ( instance )
            {
                SQLiteDatabase db = getReadableDatabase();
                if ( db != null )
                {
                    // The serial is passed as a bound argument, so it needs no quote doubling.
                    Cursor cursor = db.query( "tbl_queue_data", null, "SERIAL=?", new String[] { in_serial }, null, null, null );
                    while ( cursor.moveToNext() )
                    {
                        ConnectionSettings current = readQueueData( cursor );
                        // Rows whose file is missing are deleted during the scan and left out of
                        // the result.
                        if ( FileHandler.fileExists( current.getPath() ) )
                        {
                            out_data.addElement( current );
                        }
                        else
                        {
                            db.delete( "tbl_queue_data", "PATH='" + current.getPath().replaceAll( "'", "''" ) + "'",
                                    null );
                        }
                    }
                    cursor.close();
                }
                else
                {
                    AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
                }
            }
        }
        return out_data;
    }

    /**
     * Returns the entries with the given STATUS, pruning those whose file is gone; the int goes
     * straight into the clause, for example STATUS=2.
     */
    public Vector<ConnectionSettings> loadQueueDataByStatus( int in_status )
    {
        Vector<ConnectionSettings> out_data = new Vector<ConnectionSettings>();
        synchronized ( instance )
        {
            SQLiteDatabase db = getReadableDatabase();
            if ( db != null )
            {
                Cursor cursor = db.query( "tbl_queue_data", null, "STATUS=" + in_status, null, null, null, null );
                while ( cursor.moveToNext() )
                {
                    ConnectionSettings current = readQueueData( cursor );
                    if ( FileHandler.fileExists( current.getPath() ) )
                    {
                        out_data.addElement( current );
                    }
                    else
                    {
                        db.delete( "tbl_queue_data", "PATH='" + current.getPath().replaceAll( "'", "''" ) + "'", null );
                    }
                }
                cursor.close();
            }
            else
            {
                AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
            }
        }
        return out_data;
    }

    public void removeQueueData( String in_path )
    {
        // Loads the entry before deleting it so the 803 event can carry its data. That load may
        // itself delete the row if the file is gone, and the event still follows.
        ConnectionSettings data = null;

        int eventToPublish = 0;
        if ( in_path != null )
        {
            synchronized ( instance )
            {
                // loadQueueData locks on the same instance; Java monitors are reentrant, so
                // calling it while already holding the lock works.
                data = loadQueueData( in_path );
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        String where = "PATH='" + in_path.replaceAll( "'", "''" ) + "'";
                        long result = db.delete( "tbl_queue_data", where, null );
                        // data can be non-null while result is zero when loadQueueData has already
                        // deleted the row for a missing file; either way 803 is published.
                        if ( result > 0 || data != null )
                        {
                            eventToPublish = 803;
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

        if ( eventToPublish == 803 )
        {
            sendingMonitor.handleQueueDataEvent( new QueueDataEvent( 803, data ) );
        }
    }

    /**
     * Deletes every row for the serial and publishes 804 once if any row was removed.
     */
    public void removeQueueDataBySerial( String in_serial )
    {
        int eventToPublish = 0;
        if ( in_serial != null )
        {
            synchronized ( instance )
            {
                try
                {
                    SQLiteDatabase db = getReadableDatabase();
                    if ( db != null )
                    {
                        long result = db.delete( "tbl_queue_data", "SERIAL=?", new String[] { in_serial } );
                        if ( result > 0 )
                        {
                            eventToPublish = 804;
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

        if ( eventToPublish == 804 )
        {
            // The event needs a ConnectionSettings, so one is built with just the serial as host;
            // path and the other fields keep their defaults.
            ConnectionSettings fakeData = new ConnectionSettings();
            fakeData.setHost( in_serial );
            sendingMonitor.handleQueueDataEvent( new QueueDataEvent( 804, fakeData ) );
        }
    }

    /*
     * private method: since it should be called within a synchronized block, it does not make sense to declare it as
     * synchronized.
     */
    private ConnectionSettings readQueueData( Cursor cursor )
    {
        // Columns are read by position, so SERIAL, PATH, STATUS and RETRY must be the table's
        // first four columns in that order; a null cursor yields an empty entry.
        ConnectionSettings data = new ConnectionSettings();
        if ( cursor != null )
        {
            data.setHost( cursor.getString( 0 ) );
            data.setPath( cursor.getString( 1 ) );
            data.setTimeoutSeconds( cursor.getInt( 2 ) );
            data.setPort( cursor.getInt( 3 ) );
        }
        return data;
    }

    /*
     * private method: since it should be called within a synchronized block, it does not make sense to declare it as
     * synchronized.
     */
    private int countQueueData( SQLiteDatabase db, String in_path )
    {
        // Counts rows whose PATH equals in_path, using the same quote doubling as the callers'
        // where clauses, and returns zero after logging when db is null.
        int count = 0;
        if ( db != null )
        {
            String where = "PATH='" + in_path.replaceAll( "'", "''" ) + "'";
            Cursor cursor = db.query( "tbl_queue_data", new String[] { "PATH" }, where, null, null, null, null );
            count = cursor.getCount();
            cursor.close();
        }
        else
        {
            AccessLogger.getInstance().logServer( "Problem opening database.", "ERROR: " );
        }
        return count;
    }
}
