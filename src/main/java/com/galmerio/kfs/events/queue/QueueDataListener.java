package com.galmerio.kfs.events.queue;

/**
 * Receives the changes of the report queue.
 */
public interface QueueDataListener
{
    public void handleQueueDataEvent(QueueDataEvent event);
}
