/*
 * Callback that is handed a TaskEvent carrying an integer code and a message.
 */
package com.galmerio.kfs.ui.event;

public interface TaskListener
{
    public void taskEvent(TaskEvent event);
}
