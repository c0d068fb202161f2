/*
 * Registers files with the system media store by connecting to a media scanner, walking a file or
 * directory tree, and asking for each regular file to be scanned. Scan results arrive on the
 * scanner callbacks, which count completions against the number of files queued and disconnect
 * once they match. The path, the two counters and the done flag are state shared between the
 * public entry methods and those callbacks.
 */
package com.galmerio.kfs.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.galmerio.kfs.log.AccessLogger;

import java.io.File;

/**
 * {@link MediaScannerConnection.MediaScannerConnectionClient} to notice system to scan on specific
 * path to register media file to system
 * 
 * @category Utilities
 */
public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Connection bound to this client, so connect and scan completions call back into this object.
	 */
	private MediaScannerConnection connection;
	private Context context;
	private String path;
	private int fileCount;
	private int scannedCount;
	private boolean done;

	public MediaFileScanner(Context context) {
		// Only the application context is kept, so the scanner does not hold on to an activity.
		this.context = context.getApplicationContext();
		connection = new MediaScannerConnection(this.context, this);
	}

	public void scanFile(File file) {
		path = file.getAbsolutePath();
		connection.connect();
		this.setDone(false);
	}

	public void scanPath(String path) {
		this.path = path;
		connection.connect();
		this.setDone(false);
	}

	@Override
	public synchronized void onMediaScannerConnected() {
		// Counters restart on each connection, so an earlier scan's totals cannot leak into this
		// one.
		fileCount = 0;
		scannedCount = 0;
		scanRecursive(path);
		// When the walk queued nothing, as with an empty or unreadable directory, no completion
		// callback will arrive, so the connection is closed here instead.
		if (scannedCount == fileCount) {
			connection.disconnect();
			this.setDone(true);
		}
	}

	/*
	 * Scan Recursively
	 */
	private void scanRecursive(String path) {
		File file = new File(path);
		// A path that does not exist is not a directory, so it takes the else branch and is queued
		// like a file; its completion then removes it from the media store.
		if (file.isDirectory()) {
			// listFiles returns null when the directory cannot be read; that case is logged and
			// contributes no files.
			if (file.listFiles() != null) {
				File[] dirList = file.listFiles();
				for (File f : dirList)
					scanRecursive(f.getAbsolutePath());
			} else {
				AccessLogger.getInstance().logDevice("List of files retrieve from this directory " + file.getAbsolutePath() + "is null", "INFO: ");
			}
		} else {
			connection.scanFile(path, null);
			fileCount++;
		}
	}

	@Override
	public synchronized void onScanCompleted(String s, Uri uri) {
		// Every queued file counts here, whether or not the scan produced a URI.
		scannedCount++;
		// files that no longer exist are removed from the media store
		File file = new File(s);
		// Keeps the media store in step with the disk: a scanned path that is gone is deleted by
		// its stored file path.
		if (!file.exists()) {
			removeFromMediaStore(file);
		}
		if (scannedCount == fileCount) {
			connection.disconnect();
			this.setDone(true);
		}
	}

	public void removeFromMediaStore(File file) {
		context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[] { file.getAbsolutePath() });
	}

	private void setDone(boolean done) {
		this.done = done;
	}
}
