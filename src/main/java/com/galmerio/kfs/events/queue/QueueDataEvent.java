package com.galmerio.kfs.events.queue;

import com.galmerio.kfs.model.ConnectionSettings;

/**
 * A change of the report queue: 801 added, 802 updated, 803 removed, 804 device dropped.
 */
public class QueueDataEvent
{
    private int eventCode;
    private ConnectionSettings connectionSettings;

    public QueueDataEvent( int eventCode, ConnectionSettings connectionSettings )
    {
        this.eventCode = eventCode;
        this.connectionSettings = connectionSettings;
    }

    public int getEventCode()
    {
        return eventCode;
    }

    public ConnectionSettings getConnectionSettings()
    {
        return connectionSettings;
    }
}
