package com.galmerio.kfs.client.model2;

import com.galmerio.kfs.R;

/**
 * Snapshot methods.
 * 
 * 
 */
public enum SnapshotMethod {
	
	/** Automatic methods. */
	AUTOMATIC	(1, R.string.SNAPSHOT_METHOD_AUTO),
	/** Manual method. */
	MANUAL		(2, R.string.SNAPSHOT_METHOD_MANUAL);
	
	/**
	 * These fields are public and final, so callers can read them directly as well as through the
	 * getters.
	 */
	public final int code;
	public final int stringResId;
	
	/**
	 * Constructor
	 * 
	 * @param code Code
	 * @param stringResId String resource id
	 */
	private SnapshotMethod(int code, int stringResId) {
		this.code = code;
		this.stringResId = stringResId;
	}
	
	/**
	 * Get code.
	 * 
	 * @return Code
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Get string resource id.
	 * 
	 * @return String resource id
	 */
	public int getStringResId() {
		return stringResId;
	}
}
