package com.galmerio.kfs.ui.event;

/**
 * The listener interface for receiving task result events.
 */
public interface TaskResultListener {

	/**
	 * Triggered on task result event.
	 * 
	 * @param taskEvent
	 *            the task event
	 */
	public void onTaskResult(TaskEvent taskEvent);
}
