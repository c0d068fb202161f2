package com.galmerio.kfs.ui.components;

import android.util.Log;

import com.galmerio.kfs.app.state.SessionHelper;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton that tracks how far a file retrieval has got and posts UI events when it
 * changes.
 */
public class SavingMonitor {
	
	private static SavingMonitor instance;

	private int totalCount;
	private int actualCount;
	private String retrievingDev;
	private Hashtable<String, SavingSnapshot> snapshots;
	private String currentPath;
	public boolean isRetrieving = false;
	
	public class SavingSnapshot {
		AtomicInteger totalBytes = new AtomicInteger();
		AtomicInteger savedBytes = new AtomicInteger();
	}
	
	private SavingMonitor() {
		clear();
	}
	
	/**
	 * Returns the singleton instance of the class.
	 * 
	 * @return a singleton <code>SavingMonitor</code> instance.
	 */
	public static SavingMonitor getInstance() {
		// Creation is not synchronized, so the first call should come from one thread only.
		if (instance == null) {
			instance = new SavingMonitor();
		}
		return instance;
	}
	
	/**
	 * @return Device name assigned during a file retrieval.
	 */
	public String getRetrievingDev() {
		return retrievingDev == null ? "" : retrievingDev;
	}
	
	/**
	 * Sets the name of the device where a file retrieval occurs.
	 * 
	 * @param name Device Name of a device.
	 */
	public void setRetrievingDev(String name) {
		retrievingDev = name;
		// A null name ends the retrieval and resets all counters and snapshots before the events
		// are posted.
		if (retrievingDev == null) {
			isRetrieving = false;
			clear();
		} else {
			isRetrieving = true;
		}
		SessionHelper.postBusyEvent(retrievingDev);
		SessionHelper.postStatusEvent(null);
		SessionHelper.postRefreshEvent();
		
		SessionHelper.postMessageEvent(retrievingDev);
	}
	
	/**
	 * @return
	 * 		Total count of items for saving.
	 */
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * Sets the total item count for saving. 
	 * 
	 * @param count Number of items for saving.
	 */
	public void setTotalCount(int count) {
		// Counts of zero or below are ignored, so the total keeps its previous value.
		if (count > 0) {
			this.totalCount = count;
			SessionHelper.postBusyEvent(retrievingDev);
			Log.d("saving-bugs", "setTotalCount() count: " + totalCount);
		}
	}
	
	/**
	 * @return
	 * 		Total saved item count
	 */
	public int getActualCount() {
		return actualCount;
	}
	
	/**
	 * Increments the saved item count.
	 */
	public void incrementCount(String previous) {
		/* Don't let count exceed the total count */
		if (actualCount < totalCount) {
			actualCount += 1;
			SessionHelper.postBusyEvent(retrievingDev);
			
			/* Remove last snapshot and associate with the next save file */
			removeSavingSnapshot(previous);
		}
	}
	
	/**
	 * Adds a saving snapshot. The snapshot will hold the total size of the file
	 * being saved and the actual saving progress.
	 * 
	 * @param path Path where the file will be saved
	 */
	public void addSavingSnapshot(String path) {
		// Files are tracked only once they exist on disk.
		if (path != null && new File(path).exists()) {
			this.snapshots.put(path, new SavingSnapshot());
			SessionHelper.postStatusEvent(path);
		}
		Log.d("saving-bugs", "addSavingSnapshot() path: " + path);
	}
	
	/**
	 * Removes the saving snapshot associated with the path given.
	 * 
	 * @param path Path where the file will be saved
	 */
	public void removeSavingSnapshot(String path) {
		if (this.snapshots.containsKey(path)) {
			this.snapshots.remove(path);
			SessionHelper.postStatusEvent(null);
		}
	}
	
	/**
	 * @return
	 * 		Last save item path
	 */
	public String getCurrent() {
		return currentPath == null ? "" : currentPath;
	}
	
	/**
	 * Sets the current saving file path.
	 * 
	 * @param path Saving file path
	 */
	public void setCurrent(String path) {
		if (this.snapshots.containsKey(path)) {
			currentPath = path;
			SessionHelper.postStatusEvent(path);
			SessionHelper.postErrorEvent(retrievingDev);
			Log.d("saving-bugs", "setCurrent() path: " + path);
		}
	}
	
	/**
	 * Updates the current snapshot by adding the size of buffer to the saved
	 * bytes.
	 * 
	 * @param path Path where the file will be saved
	 * @param bytesSaved Number of bytes read
	 */
	public void updateCurrent(String path, int bytesSaved) {
		if (this.snapshots.containsKey(path)) {
			// The first update for a path sets the total size; only later updates count as saved
			// bytes.
			if (this.snapshots.get(path).totalBytes.get() == 0) {
				this.snapshots.get(path).totalBytes.set(bytesSaved);
			} else {
				this.snapshots.get(path).savedBytes.getAndAdd(bytesSaved);
			}
			// The *100 runs before the division, so the result is a percentage, e.g. 50 of 100
			// gives 50; a total of zero gives 0.
			int total = this.snapshots.get(path).totalBytes.get();
			int oldProgress = total == 0 ? 0 : (int) (this.snapshots.get(path).savedBytes.get() * 100L / total);
			if (oldProgress >= 1) {
				SessionHelper.postStatusEvent(path);
			}
		}
		Log.d("saving-bugs", "updateCurrent() bytesSaved: " + bytesSaved);
	}
	
	/**
	 * Returns whether snapshot of the file is still being written to disk 
	 * 
	 * @param path Path of the supposed saving file
	 */
	public boolean isStillSaving(String path) {
		return snapshots.containsKey(path);
	}
	
	/**
	 * Returns a snapshot corresponding to a saving file.
	 * 
	 * @param path Path of the saving file
	 */
	public SavingSnapshot getSavingSnapshot(String path) {
		return this.snapshots.get(path);
	}
	
	/**
	 * Clears saving monitor variables to default state.
	 */
	public void clear() {
		totalCount = 0;
		actualCount = 0;
		retrievingDev = null;
		// Puts in a new table rather than emptying the old one, so any snapshot a caller already
		// holds stays as it is.
		snapshots = new Hashtable<String, SavingSnapshot>();
		currentPath = null;
	}
}
