package com.galmerio.kfs.ui.event;

/**
 * Receives TaskEvents as tasks report them.
 */
public interface TaskObserver {
	/**
	 * Called when a task event is received.
	 * 
	 * @param event
	 *            the task event
	 */
	public void onTaskReceived(TaskEvent event);
}
